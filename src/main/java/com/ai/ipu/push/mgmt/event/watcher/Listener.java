/*
 * Registers the push server and server mapping path watchers with a named ZooKeeper client, but
 * only when push server registration is configured as "zk". Any failure during registration is
 * rethrown unchecked, carrying only the original message.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.impl.CuratorClient;
import com.ai.ipu.zk.util.OperType;

/**
 * Listener 管理
 */
public class Listener {
	/**
	 * The private constructor keeps the class from being instantiated, leaving only the static
	 * method.
	 */
	private Listener() {
	}

	public static void addListener(String zookeeperName) {
		if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
			return;
		}
		try {
			CuratorClient client = (CuratorClient) ZkClientFactory.getZkClient(zookeeperName);
			client.addPathCacheListener(OperType.Server, null, true, new PushServerPathWatcher());
			client.addPathCacheListener(OperType.ServerMapping, null, true, new ServerMappingPathWatcher());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

}
