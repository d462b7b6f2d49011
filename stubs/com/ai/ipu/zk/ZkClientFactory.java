/* 替身(stand-in)：IPU 的 ZkClientFactory：每个名称一个客户端，连接串取设置 zookeeper.<名称>。 */
package com.ai.ipu.zk;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.impl.CuratorClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZkClientFactory {
    private static final Map<String, IZkClient> clients = new ConcurrentHashMap<String, IZkClient>();

    public static IZkClient getZkClient(String name) {
        return clients.computeIfAbsent(name, n -> new CuratorClient(MobileConfig.getValue("zookeeper." + n)));
    }
}
