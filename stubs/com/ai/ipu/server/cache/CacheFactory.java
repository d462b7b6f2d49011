/*
 * 替身(stand-in)：IPU 的 CacheFactory，代替共享缓存(Redis/memcached)。
 * 进程内每个名称一个缓存；值像远程缓存一样按序列化后的副本保存，可设过期秒数。
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.cache.ICache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final Map<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

    public static ICache getCache(String name) {
        return caches.computeIfAbsent(name, n -> new MemoryCache());
    }

    private static class MemoryCache implements ICache {
        private final Map<String, byte[]> values = new ConcurrentHashMap<String, byte[]>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<String, Long>();

        public boolean keyExists(String key) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                remove(key);
            }
            return values.containsKey(key);
        }

        public Object get(String key) {
            if (!keyExists(key)) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(values.get(key)))) {
                return in.readObject();
            } catch (Exception e) {
                throw new IllegalStateException("缓存读取失败:" + key, e);
            }
        }

        public void put(String key, Object value) {
            remove(key);
            if (value == null) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (Exception e) {
                throw new IllegalStateException("缓存写入失败:" + key, e);
            }
            values.put(key, bytes.toByteArray());
        }

        public void put(String key, Object value, int secondTimeout) {
            put(key, value);
            expiries.put(key, System.currentTimeMillis() + secondTimeout * 1000L);
        }

        public void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }

        public void close() {
        }
    }
}
