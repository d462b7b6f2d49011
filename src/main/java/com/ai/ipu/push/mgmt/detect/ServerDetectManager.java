/*
 * Keeps the set of push server addresses this management server watches and runs one round of HTTP
 * or MQTT checks over it, one daemon thread per target. The set lives in static fields shared by
 * all callers. It is loaded lazily from the route cache under a key built from this server's own
 * ip:port and written back whole after each effective add or remove. Those writes also raise the
 * changed flag, so the next HTTP round rebuilds its URL map. Failed checks hand the address to
 * LoadBalanceManager, while successful MQTT checks record this server as the target's owner in the
 * cache.
 */
package com.ai.ipu.push.mgmt.detect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.detect.impl.HttpDetector;
import com.ai.ipu.push.mgmt.detect.impl.MqttDetector;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.MobileConfig;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerDetectManager {
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerDetectManager.class);
	/**
	 * Copy-on-write, so detection rounds can iterate it while add or remove run on other threads.
	 */
	private static Set<InetSocketAddress> detectAddresses = new CopyOnWriteArraySet<InetSocketAddress>();
	/**
	 * Starts true so the first HTTP round builds detectUrlsMap; set true by every effective add or
	 * remove and false after each rebuild.
	 */
	private static AtomicBoolean isDetectChanged = new AtomicBoolean(true);

	private static Map<String, InetSocketAddress> detectUrlsMap  = new ConcurrentHashMap<String, InetSocketAddress>();
	private static HttpDetector httpDetector;

	private static MqttDetector mqttDetector;

	/**
	 * Threads of the latest MQTT round keyed by "host:port"; each thread removes its own entry
	 * when its check reports back.
	 */
	private static ConcurrentMap<String,Thread> detectThreadMqttMap=new ConcurrentHashMap<String,Thread>();

	/**
	 * The cache is read only while the local set is empty, so cached entries are never merged into
	 * a non-empty set; an error or a missing key returns the set still empty.
	 */
	public static Set<InetSocketAddress> takeDetectAddresses() {
		if (detectAddresses.size() == 0) {
			try {
				ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(ServerProperties.getServerIp()).append(":").append(ServerProperties.getServerPort()).append(PushMgmtConstant.DETECT_PUSH_SERVER_KEY);
				if (cache.keyExists(pushServerKey.toString())) {
					detectAddresses.addAll((Set<InetSocketAddress>) cache.get(pushServerKey.toString()));
				}
			} catch (Exception e) {
				log.error("从缓存获取探测列表时出错",e);
			}
		}
		return detectAddresses;
	}

	public static void addDetectAddress(InetSocketAddress address) {
		// Set.add returns false for a duplicate, which skips both the flag and the cache write.
		boolean added = detectAddresses.add(address);
		if (added) {
			setDetectChanged(true);
			try {
				ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(ServerProperties.getServerIp()).append(":").append(ServerProperties.getServerPort()).append(PushMgmtConstant.DETECT_PUSH_SERVER_KEY);
				cache.put(pushServerKey.toString(), detectAddresses);
			} catch (Exception e) {
				log.error("将探测列表保存到缓存时出错",e);
			}
		}
	}

	public static void removeDetectAddress(InetSocketAddress address) {
		boolean removed = detectAddresses.remove(address);
		if (removed) {
			setDetectChanged(true);
			try{
				ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(ServerProperties.getServerIp()).append(":").append(ServerProperties.getServerPort()).append(PushMgmtConstant.DETECT_PUSH_SERVER_KEY);
				cache.put(pushServerKey.toString(), detectAddresses);
			}
			catch (Exception e){
				log.error("更新缓存中探测列表出错",e);
			}
		}
	}

	private static boolean isDetectChanged() {
		return isDetectChanged.get();
	}

	private static void setDetectChanged(boolean changed) {
		isDetectChanged.set(changed);
	}

	public static void executeDetectByHttp() {
		executeDetectByHttp(PushMgmtConstant.PUSH_CONTEXT_PATH);
	}

	public static void executeDetectByHttp(String contextPath) {
		if(httpDetector==null){
			httpDetector = new HttpDetector();
		}
		if (isDetectChanged()) {
			detectUrlsMap = new ConcurrentHashMap<String, InetSocketAddress>();
			Set<InetSocketAddress> addresses = takeDetectAddresses();
			for (InetSocketAddress address : addresses) {
				String host = address.getAddress().getHostAddress();
				int port = address.getPort();
				String url;
				if ("http://".startsWith(host)) {
					url = host + ":" + port + contextPath;
				} else {
					url = "http://" + host + ":" + port + contextPath;
				}
				detectUrlsMap.put(url, address);
			}
			setDetectChanged(false);
		}

		Set<String> urls = detectUrlsMap.keySet();
		for (final String url : urls) {
			Thread detectThread = new Thread(new Runnable() {
				public void run() {
					httpDetector.detect(url, new Detector.Callback() {
						public void onSuccess(String result) {
							log.debug("[" + url + "]探测成功");
						}

						public void onFailure(Throwable e) {
							log.error("[" + url + "]探测失败:" + e.getMessage());
							// The failing URL is mapped back through detectUrlsMap so
							// LoadBalanceManager receives the socket address.
							LoadBalanceManager.unregisterPushServer(detectUrlsMap.get(url));
						}
					});
				}
			});
			detectThread.setDaemon(true);
			detectThread.start();
		}
	}

	public static void executeDetectByMqtt() {
		if(mqttDetector==null){
			mqttDetector = new MqttDetector();
		}
		// Threads still registered from the previous round are interrupted and forgotten before
		// new ones start.
		if(!detectThreadMqttMap.isEmpty()){
			for(Map.Entry<String,Thread> detectThreadEntry: detectThreadMqttMap.entrySet()){
				detectThreadEntry.getValue().interrupt();
			}
			detectThreadMqttMap.clear();
		}
		Set<InetSocketAddress> addresses = takeDetectAddresses();
		log.debug(ServerProperties.getServerPort()+"探测可用MQTT服务列表:"+addresses);
		for (final InetSocketAddress address : addresses) {
			Thread detectThread = new Thread(new Runnable() {
				public void run() {
					mqttDetector.detect(address, new Detector.Callback() {
						public void onSuccess(String result) {
						    try {
								ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);

								// 记录当前管理服务负责探测该push服务
								String key = address.getAddress().getHostAddress() + ":" + address.getPort();
								// The owner entry lives detectorExpireTime seconds (18000 by
								// default) and each success rewrites it. MqttDetector reads it to
								// decide which management server may keep the connection.
								int secondTimeout = Integer.valueOf(MobileConfig.getValue("detectorExpireTime","18000"));
								cache.put(key, ServerProperties.getServerIp()+":"+ServerProperties.getServerPort(), secondTimeout);
							}catch (Exception e){
								log.error("保持探测信息时报:"+e.getMessage());
							}
							log.debug(ServerProperties.getServerPort() + "[" + address + "]探测成功");
							StringBuffer pushServerKey=new StringBuffer();
							pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
							detectThreadMqttMap.remove(pushServerKey.toString());
						}
						public void onFailure(Throwable e) {
							log.error(ServerProperties.getServerPort()+"[" + address + "]探测失败:" + e.getMessage());
							StringBuffer pushServerKey=new StringBuffer();
							pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
							detectThreadMqttMap.remove(pushServerKey.toString());
							LoadBalanceManager.detectorPushServer(address);
						}
					});
				}
			});
			detectThread.setDaemon(true);
			detectThread.start();
			// Same "host:port" form as the key both callbacks remove and as the cache owner key.
			StringBuffer pushServerKey=new StringBuffer();
			pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
			detectThreadMqttMap.put(pushServerKey.toString(),detectThread);
		}
	}
}
