/*
 * Starts the push management service: it stores the command-line settings, registers a listener
 * under "push", forces the load-balancer class to initialize, logs the address it reads back, and
 * then parks the main thread.
 */
package com.ai.ipu.push.mgmt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.mgmt.event.watcher.Listener;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.ServerProperties;

/**
 * 推送管理服务启动类
 * 参数：--server.port=N --server.ip=IP [--ssl=0|1|2] [--push.server.registry=zk]
 */
public class PushMgmtServer {
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(PushMgmtServer.class);

	public static void main(String[] args) throws Exception {
		// This runs first because the log line below reads the IP and port from these settings.
		ServerProperties.setServerProperties(args);
		Listener.addListener("push");
		// 加载LoadBalanceManager：设置负载均衡算法，启动定时探测
		Class.forName(LoadBalanceManager.class.getName());
		log.info("推送管理服务已启动[" + ServerProperties.getServerIp() + ":" + ServerProperties.getServerPort() + "]");
		// A thread joining itself never returns unless interrupted, so main blocks and the process
		// stays up.
		Thread.currentThread().join();
	}
}
