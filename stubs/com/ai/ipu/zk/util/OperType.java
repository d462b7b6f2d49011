/* 替身(stand-in)：IPU 的 OperType：每种节点在 ZooKeeper 里各有自己的路径。 */
package com.ai.ipu.zk.util;

public enum OperType {
    Server, ServerMapping;

    public String getPath() {
        return "/" + name();
    }
}
