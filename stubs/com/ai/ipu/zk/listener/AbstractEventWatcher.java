/* 替身(stand-in)：IPU 的 ZooKeeper 事件监听基类。 */
package com.ai.ipu.zk.listener;

public abstract class AbstractEventWatcher<T> {

    public abstract void addListener(Object event);

    public abstract void removeListener(Object event);

    public abstract void changeListener(Object event);
}
