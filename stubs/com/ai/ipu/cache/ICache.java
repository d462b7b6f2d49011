/* 替身(stand-in)：IPU 缓存接口 ICache（真实实现为 Redis/memcached），只含本项目调用的方法。 */
package com.ai.ipu.cache;

public interface ICache {
    boolean keyExists(String key);

    Object get(String key);

    void put(String key, Object value);

    void put(String key, Object value, int secondTimeout);

    void remove(String key);

    void close();
}
