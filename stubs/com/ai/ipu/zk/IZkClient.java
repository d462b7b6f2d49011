/* 替身(stand-in)：IPU ZooKeeper 客户端接口 IZkClient，只含本项目调用的方法。 */
package com.ai.ipu.zk;

import com.ai.ipu.zk.util.OperType;

public interface IZkClient {
    void setValue(OperType type, String key, String value) throws Exception;

    void delete(OperType type, String key) throws Exception;
}
