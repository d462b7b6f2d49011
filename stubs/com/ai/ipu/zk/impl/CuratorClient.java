/*
 * 替身(stand-in)：IPU 的 CuratorClient，基于真实的 Curator 客户端。
 * addPathCacheListener 在该类型的路径上建立 PathChildrenCache，子节点增、删、改分别交给监听的
 * addListener、removeListener、changeListener。
 */
package com.ai.ipu.zk.impl;

import com.ai.ipu.zk.IZkClient;
import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.OperType;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class CuratorClient implements IZkClient {
    private final CuratorFramework client;

    public CuratorClient(String connectString) {
        client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    public void setValue(OperType type, String key, String value) throws Exception {
        String path = type.getPath() + "/" + key;
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        if (client.checkExists().forPath(path) == null) {
            client.create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            client.setData().forPath(path, data);
        }
    }

    public void delete(OperType type, String key) throws Exception {
        client.delete().forPath(type.getPath() + "/" + key);
    }

    public void addPathCacheListener(OperType type, String path, boolean cacheData, final AbstractEventWatcher<?> watcher)
            throws Exception {
        PathChildrenCache cache = new PathChildrenCache(client, path == null ? type.getPath() : type.getPath() + "/" + path,
                cacheData);
        cache.getListenable().addListener((c, event) -> {
            switch (event.getType()) {
            case CHILD_ADDED:
                watcher.addListener(event);
                break;
            case CHILD_REMOVED:
                watcher.removeListener(event);
                break;
            case CHILD_UPDATED:
                watcher.changeListener(event);
                break;
            default:
            }
        });
        cache.start();
    }
}
