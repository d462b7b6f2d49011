/*
 * Stores, looks up and removes each client's route in the client-route cache, keyed by client ID,
 * with the RouteEntity kept as a fastjson JSON string. Each static method gets its own cache
 * handle, does one operation and closes the handle in its finally block, so no connection is held
 * between calls. Failures are logged and passed to IpuUtility.error, and a failed lookup returns
 * null.
 */
package com.ai.ipu.push.mgmt.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.server.cache.CacheFactory;
import com.alibaba.fastjson.JSON;

public class ServerRouteManager {
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

	/**
	 * 通过客户端ID获取路由服务
	 * 
	 * @param clientId
	 *            客户端ID
	 * @return 路由服务
	 */
	public static RouteEntity getRouteServer(String clientId) {
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(PushMgmtConstant.CACHE_CLIENT_ROUTE);
			String routeEntityJson = null;
			// A missing key leaves the JSON null, so an unknown client gets the same null result
			// as an empty entry.
			if (cache.keyExists(clientId)) {
				routeEntityJson = (String) cache.get(clientId);
			}
			if (routeEntityJson == null) {
				return null;
			}
			return JSON.parseObject(routeEntityJson, RouteEntity.class);
		} catch (Exception e) {
			log.error("路由客户端ID[" + clientId + "]异常", e);
			IpuUtility.error("路由客户端ID[" + clientId + "]异常");
			return null;
		} finally {
			// cache stays null when getCache itself failed, so only an acquired handle is closed;
			// a close failure is only logged, so it does not replace the method's result.
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}
	}

	/**
	 * 注册客户端ID到路由服务
	 * 
	 * @param clientId
	 *            客户端ID
	 * @param routeEntity
	 *            路由服务实体
	 */
	public static void registerRouteServer(String clientId, RouteEntity routeEntity) {
		ICache cache = null;
		try {
			// The entity is serialized before the cache is opened, so a serialization failure
			// leaves nothing to close.
			String routeEntityJson = JSON.toJSONString(routeEntity);
			cache = CacheFactory.getCache(PushMgmtConstant.CACHE_CLIENT_ROUTE);
			cache.put(clientId, routeEntityJson);
		} catch (Exception e) {
			log.error("注册客户端ID[" + clientId + "]异常", e);
			IpuUtility.error("注册客户端ID[" + clientId + "]异常");
		} finally {
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}
	}

	/**
	 * 从路由服务中注销客户端ID
	 * 
	 * @param clientId
	 *            客户端ID
	 */
	public static void unregisterRouteServer(String clientId) {
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(PushMgmtConstant.CACHE_CLIENT_ROUTE);
			// Each method ends by closing the handle it opened in its finally block.
			cache.remove(clientId);
		} catch (Exception e) {
			log.error("注销客户端ID[" + clientId + "]异常", e);
			IpuUtility.error("注销客户端ID[" + clientId + "]异常");
		} finally {
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}
	}
}
