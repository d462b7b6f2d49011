/*
 * Mirrors push server nodes found anywhere in a ZooKeeper subtree into LoadBalanceManager's server
 * list and ServerDetectManager's detection addresses. Every callback first passes the event
 * through isIgnored. As a result, only leaf nodes that carry data and whose path splits into
 * exactly two parts on a colon are handled. Handled entries are matched by host and MQTT port.
 * Adds register detection and append unless the address is already found, removals drop the
 * matching entry and then its detection address, and changes swap the stored entry for the new
 * data.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.IpUtil;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.zookeeper.data.Stat;

/**
 * PushServer 树节点路径监听
 *
 */
public class PushServerTreeWatcher extends AbstractEventWatcher<TreeCacheEvent> {
    /**
     * 日志
     */
    protected static final ILogger log = IpuLoggerFactory.createLogger(PushServerTreeWatcher.class);

    public PushServerTreeWatcher() {}

    /**
     * 新增子节点时触发
     */
    public void addNode(TreeCacheEvent event) {
        // Filtering comes first, so parent nodes and malformed paths in the tree never reach the
        // address parsing below.
        if (isIgnored(event)) {
            return;
        }
        // 获取连接PushServer地址 存储 到 DetectAddress
        InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
        // Detection is registered before the existence check, so it happens even when the list
        // already holds this address.
        ServerDetectManager.addDetectAddress(net);
        List<Map<String, String>> pushServer = new ArrayList<Map<String, String>>();
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        pushServer.add(addrData);
        try {
            // A repeated add for a host, MQTT port and HTTP port that are already found returns
            // without changing the list.
            if (IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), addrData.get("httpPort"))) {
                return;
            }
            // 新增服务地址到 LoadBalanceManager
            LoadBalanceManager.addPushServerListWithZK(pushServer);
        }
        catch (Exception e) {
            log.error("PushServerTreeWatcher 节点注册失败：" + e.getMessage());
            // Add failures are logged and rethrown unchecked, carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 删除子节点时触发
     */
    public void removeNode(TreeCacheEvent event) {
        if (isIgnored(event)) {
            return;
        }
        // 从节点获取Server地址
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        List<Map<String, String>> pushServer = new ArrayList<Map<String, String>>();
        pushServer.add(addrData);
        boolean removeFlag = false;
        try {
            // 移除LoadBalanceManager里服务地址
            List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
            for (Map<String, String> pushServerMap : pushServerList) {
                // Entries match on host and MQTT port only. The stored map, not the parsed one, is
                // put into the list passed for removal, and only the first match is removed.
                if (addrData.get("host").equals(pushServerMap.get("host"))
                        && addrData.get("mqttPort").equals(pushServerMap.get("mqttPort"))) {
                    pushServer.set(0, pushServerMap);
                    LoadBalanceManager.removePushServerListWithZK(pushServer);
                    removeFlag = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            // Removal errors are only logged. If the removal call throws, removeFlag stays false,
            // so the detection address is kept.
            log.error("PushServerTreeWatcher 节点删除失败：" + e.getMessage());
        }
        // Detection stops only after a list entry was actually removed.
        if (removeFlag) {
            InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
            // 移除服务地址　DetectAddress里地址
            ServerDetectManager.removeDetectAddress(net);
        }
    }

    /**
     * 更新子节点时触发
     */
    public void changeNode(TreeCacheEvent event) {
        if (isIgnored(event)) {
            return;
        }
        // 从节点获取Server地址
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        try {
            // Change events are skipped for addresses not found by host and MQTT port, with null
            // given for the HTTP port.
            if (!IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), null)) {
                return;
            }
            // 修改LoadBalanceManager里服务地址
            List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
            for (Map<String, String> map : pushServerList) {
                if (addrData.get("host").equals(map.get("host")) && addrData.get("mqttPort").equals(map.get("mqttPort"))) {
                    List<Map<String, String>> pushServer = new ArrayList<Map<String, String>>();
                    pushServer.add(map);
                    // The update removes the stored entry, then adds the newly parsed one through
                    // the same one-element list.
                    LoadBalanceManager.removePushServerListWithZK(pushServer);
                    pushServer.clear();
                    pushServer.add(addrData);
                    LoadBalanceManager.addPushServerListWithZK(pushServer);
                    break;
                }
            }
        }
        catch (Exception e) {
            log.error("PushServerTreeWatcher 节点修改失败：" + e.getMessage());
            // Change failures are logged and rethrown unchecked, like add failures.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns true for events to skip: those with no node data, nodes with children, or paths that
     * do not split into exactly two parts on ":". For example, a leaf at "/servers/host:1883"
     * splits into "/servers/host" and "1883" and is handled. A parent "/servers" yields one part
     * and is skipped.
     */
    private boolean isIgnored(TreeCacheEvent event) {
        // 无数据的节点忽略
        if (event.getData() == null) {
            return true;
        }
        // 有子节点数的节点忽略
        Stat stat = event.getData().getStat();
        // Only leaf nodes are treated as servers; a node with one or more children is skipped even
        // if it holds data.
        if (stat.getNumChildren() != 0) {
            return true;
        }
        // 路径按":"拆分后须恰好为两段
        String[] arr = event.getData().getPath().split(":");
        if (arr.length != 2) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.zk.listener.AbstractEventWatcher#changeListener(java.lang.Object)
     */
    @Override
    public void changeListener(Object event) {
        // The raw event is cast to a tree-cache event; an event of any other type would throw
        // ClassCastException.
        changeNode((TreeCacheEvent) event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.zk.listener.AbstractEventWatcher#removeListener(java.lang.Object)
     */
    @Override
    public void removeListener(Object event) {
        removeNode((TreeCacheEvent) event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.zk.listener.AbstractEventWatcher#addListener(java.lang.Object)
     */
    @Override
    public void addListener(Object e) {
        addNode((TreeCacheEvent) e);
    }
}
