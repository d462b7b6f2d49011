/*
 * Keeps LoadBalanceManager's push server list and ServerDetectManager's detection addresses in
 * step with child nodes under a ZooKeeper path. Each callback parses the node's path and data
 * through IpUtil into a map read by its host, mqttPort and httpPort keys. That map is then
 * compared with the entries the load balancer holds. Adds register the address for detection and
 * append it unless it is already found. Removals drop the entry with the same host and MQTT port
 * and then stop detecting it, and changes replace that entry with the new data. The three
 * overridden listener methods cast the raw event and delegate to these callbacks.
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

import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;

/**
 * PushServer 节点路径监听
 *
 */
public class PushServerPathWatcher extends AbstractEventWatcher<PathChildrenCacheEvent> {
    /**
     * 日志
     */
    protected static final ILogger log = IpuLoggerFactory.createLogger(PushServerPathWatcher.class);

    public PushServerPathWatcher() {}

    /**
     * 新增子节点时触发
     */
    public void addNode(PathChildrenCacheEvent event) {
        // 获取连接PushServer地址 存储 到 DetectAddress
        InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
        // The address is put into detection before the duplicate check below, so it is registered
        // even when the server list is left unchanged.
        ServerDetectManager.addDetectAddress(net);

        // The load balancer methods take a list, so the single parsed entry is wrapped in a
        // one-element list.
        List<Map<String, String>> pushServer = new ArrayList<Map<String, String>>();
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        pushServer.add(addrData);
        try {
            // A repeated add for a host, MQTT port and HTTP port that are already found returns
            // without touching the list, so no duplicate entry is created.
            if (IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), addrData.get("httpPort"))) {
                return;
            }
            // 新增服务地址到 LoadBalanceManager
            LoadBalanceManager.addPushServerListWithZK(pushServer);
        }
        catch (Exception e) {
            log.error("PushServerPathWatcher 节点注册失败：" + e.getMessage());
            // Add failures are logged and rethrown as an unchecked exception carrying only the
            // message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 删除子节点时触发
     */
    public void removeNode(PathChildrenCacheEvent event) {
        // A delete event without node data is ignored, since both the path and the data are needed
        // below.
        if (event.getData() == null)
            return;
        // 从节点获取Server地址
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        List<Map<String, String>> pushServer = new ArrayList<Map<String, String>>();
        pushServer.add(addrData);
        boolean removeFlag = false;
        try {
            // 移除LoadBalanceManager里服务地址
            List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
            for (Map<String, String> pushServerMap : pushServerList) {
                // Entries match on host and MQTT port only, so an entry with a different HTTP port
                // still matches. The stored map replaces the parsed one in the list passed for
                // removal.
                if (addrData.get("host").equals(pushServerMap.get("host"))
                        && addrData.get("mqttPort").equals(pushServerMap.get("mqttPort"))) {
                    pushServer.set(0, pushServerMap);
                    LoadBalanceManager.removePushServerListWithZK(pushServer);
                    removeFlag = true;
                    // Only the first matching entry is removed.
                    break;
                }
            }
        }
        catch (Exception e) {
            // Removal failures are only logged, not rethrown. Because removeFlag is set only after
            // the removal call returns, a failure leaves the detection address in place.
            log.error("PushServerPathWatcher 节点删除失败：" + e.getMessage());
        }
        // Detection stops only for a server that was actually found in the list and removed.
        if (removeFlag) {
            InetSocketAddress net = IpUtil.getSocketAddrWithZK(event.getData().getPath());
            // 移除服务地址　DetectAddress里地址
            ServerDetectManager.removeDetectAddress(net);
        }
    }

    /**
     * 更新子节点时触发
     */
    public void changeNode(PathChildrenCacheEvent event) {
        if (event.getData() == null)
            return;
        // 从节点获取Server地址
        Map<String, String> addrData = IpUtil.getAddressDataWithZK(event.getData().getPath(), event.getData().getData());
        try {
            // A change is ignored unless its host and MQTT port are found, with null passed in
            // place of the HTTP port.
            if (!IpUtil.isExistInDetectAddress(addrData.get("host"), addrData.get("mqttPort"), null)) {
                return;
            }
            // 修改LoadBalanceManager里服务地址
            List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
            for (Map<String, String> map : pushServerList) {
                if (addrData.get("host").equals(map.get("host")) && addrData.get("mqttPort").equals(map.get("mqttPort"))) {
                    List<Map<String, String>> pushServer = new ArrayList<Map<String, String>>();
                    pushServer.add(map);
                    // The update removes the stored entry, then adds the newly parsed one, reusing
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
            log.error("PushServerPathWatcher 节点修改失败：" + e.getMessage());
            throw new RuntimeException(e.getMessage());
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
