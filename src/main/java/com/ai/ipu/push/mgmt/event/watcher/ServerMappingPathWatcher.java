/*
 * Keeps LoadBalanceManager's server mapping in step with child nodes under a ZooKeeper path. The
 * internal IP parsed from each node's path is used as the key, and the node data, decoded as a
 * string, is the value. Adds store the pair directly. Removals and changes act only when that
 * internal IP is already a key in the current mapping, and their failures are logged without being
 * rethrown.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.mgmt.util.IpUtil;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.util.Map;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * PushServer 地址映射节点路径监听
 *
 */
public class ServerMappingPathWatcher extends AbstractEventWatcher<PathChildrenCacheEvent> {
    /**
     * 日志
     */
    protected static final ILogger log = IpuLoggerFactory.createLogger(ServerMappingPathWatcher.class);

    public ServerMappingPathWatcher() {}

    /**
     * 新增子节点时触发
     */
    public void addNode(PathChildrenCacheEvent event) {
        // The internal IP taken from the node path is the key used for the mapping in every
        // callback.
        String intraIp = IpUtil.getIntraIpWithZK(event.getData().getPath());
        // The value is the node's raw data bytes decoded with the platform default charset.
        try {
            // 新增服务Mapping 到 LoadBalanceManager
            LoadBalanceManager.addServerMapping(intraIp, new String(event.getData().getData()));
        }
        catch (Exception e) {
            log.error("PushServerMappingPathWatcher 地址注册失败：" + e.getMessage());
            // Add failures are logged and rethrown unchecked, carrying only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 删除子节点时触发
     */
    public void removeNode(PathChildrenCacheEvent event) {
        // A delete event without node data is ignored, since both the path and the data are read
        // below.
        if (event.getData() == null)
            return;
        String intraIp = IpUtil.getIntraIpWithZK(event.getData().getPath());
        try {
            // 移除LoadBalanceManager Mapping里服务数据
            Map<String, String> serverMapping = LoadBalanceManager.getServerMapping();
            // Scans the current mapping for a key equal to intraIp and removes at most once. An
            // unknown IP leaves the mapping untouched.
            for (Map.Entry<String, String> pushServerMap : serverMapping.entrySet()) {
                if (pushServerMap.getKey().equals(intraIp)) {
                    LoadBalanceManager.removeServerMapping(intraIp, new String(event.getData().getData()));
                    break;
                }
            }
        }
        catch (Exception e) {
            // Removal failures are only logged, so the event is dropped without an exception.
            log.error("PushServerMappingPathWatcher 删除节点失败：" + e.getMessage());
        }
    }

    /**
     * 更新子节点时触发
     */
    public void changeNode(PathChildrenCacheEvent event) {
        // A change event without node data is ignored.
        if (event.getData() == null)
            return;
        String intraIp = IpUtil.getIntraIpWithZK(event.getData().getPath());
        try {
            // 修改LoadBalanceManager Mapping里服务数据
            Map<String, String> serverMapping = LoadBalanceManager.getServerMapping();
            for (Map.Entry<String, String> pushServerMap : serverMapping.entrySet()) {
                // Only a key already in the mapping is re-added with the new data; a change for an
                // unknown IP is ignored.
                if (pushServerMap.getKey().equals(intraIp)) {
                    LoadBalanceManager.addServerMapping(intraIp, new String(event.getData().getData()));
                    break;
                }
            }
        }
        catch (Exception e) {
            // Change failures are only logged, unlike add failures, which are rethrown.
            log.error("PushServerMappingPathWatcher 地址修改失败：" + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.zk.listener.AbstractEventWatcher#changeListener(java.lang.Object)
     */
    @Override
    public void changeListener(Object event) {
        // The raw event is cast to a path-cache event; an event of any other type would throw
        // ClassCastException.
        changeNode((PathChildrenCacheEvent) event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.zk.listener.AbstractEventWatcher#removeListener(java.lang.Object)
     */
    @Override
    public void removeListener(Object event) {
        removeNode((PathChildrenCacheEvent) event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.zk.listener.AbstractEventWatcher#addListener(java.lang.Object)
     */
    @Override
    public void addListener(Object e) {
        addNode((PathChildrenCacheEvent) e);
    }
}
