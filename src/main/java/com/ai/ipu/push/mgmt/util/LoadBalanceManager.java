/*
 * Chooses which push server a client should connect to, and keeps every management node's view of
 * the registered push servers in step through a shared route cache or, in ZK mode, through the add
 * and remove callbacks. Registration and removal write the server list and a change key to the
 * cache; getPushAddress and takePushServerList compare that key with the local isChangeKey and
 * reload the list when they differ. Each reload goes through setPushServerList, updateClientNum
 * and resetLoadBalance, which rebuilds the LoadBalanceHelper only when the list's hash changes or
 * a server is over its limit. The class also keeps the inner-to-outer address mapping and sends
 * HTTP disconnect and probe requests to push servers.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.loadbalance.LoadBalanceHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.intf.IpuOverLimitCallBack;
import com.ai.ipu.push.mgmt.quartz.MqttDetectJob;
import com.ai.ipu.push.mgmt.quartz.QuartzManager;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.IZkClient;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.util.OperType;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("rawtypes")
public class LoadBalanceManager {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(LoadBalanceManager.class);
	
	/**
	 * Local copy of the registered push servers; each entry holds "host", "mqttPort", "httpPort",
	 * "mgmtHost" and "mgmtPort", plus client-count fields that updateClientNum adds under
	 * LeastConnections.
	 */
	private static List<Map<String, String>> pushServerList= new CopyOnWriteArrayList<Map<String, String>>();
	
	/**
	 * Replaced as a whole by resetLoadBalance rather than updated, so readers always see either
	 * the old helper or the new one.
	 */
	private static  LoadBalanceHelper<InetSocketAddress> loadBalanceHelper;

	/**
	 * Hash of the local list as returned by ListSortUtils.mapSortUtils; the same object is stored
	 * in the cache under IS_CHANGE_KEY, and other nodes reload their list when their own value
	 * differs from it.
	 */
	private static AtomicInteger isChangeKey = new AtomicInteger(0);

	/**
	 * Read once in the static block; every LeastConnections branch below depends on it, so it
	 * stays null if the configured name is not a valid enum constant.
	 */
	private static LoadBalanceHelper.LoadBalanceType loadBalanceType;
	//key:内网地址 value:外网地址
	private static ConcurrentMap<String,String> serverMapping = new ConcurrentHashMap<String,String>();
	
	/**
	 * Set to true after a reload from the cache; while false, getPushAddress refreshes client
	 * counts itself before choosing.
	 */
	private static AtomicBoolean updateClientNum = new AtomicBoolean(false);
	
	/**
	 * Hash of pushServerList when the helper was last rebuilt, used by resetLoadBalance to skip
	 * rebuilding when nothing changed.
	 */
	private static AtomicInteger balanceHashCode = new AtomicInteger(0);
	
	private static IpuOverLimitCallBack callback = null;
	/**
	 * Keyed "host:port"; filled by resetLoadBalance under LeastConnections and read by
	 * getPushAddress to drop a cached choice that points at a full server.
	 */
	private static Map<String,Boolean> pushServerOverLimit = new HashMap<String,Boolean>();
	
	static{
		//设置负载均衡算法
		try {
			// Defaults to RoundRobin; the helper starts with no addresses until a server list is
			// loaded.
			loadBalanceType = LoadBalanceHelper.LoadBalanceType.valueOf(MobileConfig.getValue("loadBalanceType", "RoundRobin"));
			loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(loadBalanceType, new ArrayList<InetSocketAddress>());
		} catch (Exception e) {
			log.error("LoadBalanceManager 初始化失败："+e.getMessage());
		}
		try {
			// Schedules MqttDetectJob on the configured cron expression, every 30 seconds by
			// default; a failure here is logged separately so it does not undo the balancer setup
			// above.
			QuartzManager.addJob(MqttDetectJob.class.getName(), MqttDetectJob.class, MobileConfig.getValue("detectorCrontab", "0/30 * * * * ?"));
		} catch (Exception e) {
			log.error("LoadBalanceManager 初始化失败："+e.getMessage());
		}
	}

	/**
	 * Returns the push server for a client, reusing the address cached for that client while it is
	 * not over limit; otherwise it syncs the list if needed, asks the helper and caches the new
	 * choice.
	 */
	public static InetSocketAddress getPushAddress(String clientId){
		InetSocketAddress address = null;
		try{
			ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
			// The cached entry keeps a client on the same server across repeated requests until
			// its time-to-live runs out.
			address = (InetSocketAddress)cache.get(clientId+PushMgmtConstant.CLIENT_ID_IDEMPOTENT_KEY);
			if(address != null){
				StringBuffer pushServerKey = new StringBuffer();
				pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
				// A server missing from the over-limit map counts as not full, so the cached
				// address is reused.
				if(pushServerOverLimit.get(pushServerKey.toString()) == null
					|| pushServerOverLimit.get(pushServerKey.toString()) == false){
					return address;
				}
			}
			// Only the cache registry needs this sync; in ZK mode the list is kept current by
			// addPushServerListWithZK and removePushServerListWithZK.
			if(!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())){
				AtomicInteger changeKey = null;
				if(cache.keyExists(PushMgmtConstant.IS_CHANGE_KEY)){
					changeKey = (AtomicInteger)cache.get(PushMgmtConstant.IS_CHANGE_KEY);
				}
				// A missing cached key means nothing has been registered through the cache, so the
				// local list is kept as is.
				if(changeKey != null && isChangeKey.get() != changeKey.get()){
					log.debug("memcached pushServerList changed");
					if(cache.keyExists(PushMgmtConstant.MEM_PUSH_SERVER_KEY)){
						setPushServerList((List<Map<String,String>>)cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY));
						updateClientNum.set(true);
					}
				}
				log.debug("local pushServerList="+pushServerList);
			}

			// 如果客户端数还没有刷新，则随机进行一次刷新，避免多个服务同时进行刷新
			if (!updateClientNum.get()) {
				try {
					// Random pause of 0 to 99 ms, with the flag checked again afterwards, so that
					// concurrent callers are less likely to refresh all at once.
					Thread.sleep((int) (Math.random() * 100));
				} catch (Exception ex) {
				}
				if (!updateClientNum.get()) {
					pushServerList = updateClientNum(pushServerList);
					resetLoadBalance();
				}
			}
			
			// With an empty helper this may yield no address, in which case checkOverLimit throws
			// and the catch below returns null.
			address = loadBalanceHelper.getAddresses(clientId);

			/**检查是否接入服务已超过连接数*/
			checkOverLimit(address);
			
			// The time-to-live is the absolute value of the configured seconds, so a negative
			// setting such as -60 still gives 60 seconds.
			cache.put(clientId+PushMgmtConstant.CLIENT_ID_IDEMPOTENT_KEY, address,Math.abs(Integer.parseInt(MobileConfig.getValue(PushMgmtConstant.IDEMPOTENT_SECONDS, PushMgmtConstant.DEFAULT_IDEMPOTENT_SECONDS))));
		}catch (Exception e) {
			log.error(String.valueOf(ServerProperties.getServerPort()) + "获取PushServer列表异常", e);
		}
		// On an exception this is whatever was obtained before it, either the cached address, a
		// new choice or null.
		return address;
	}
	
	/**
	 * Adds a push server to the shared list in the cache if no entry has the same host, MQTT port
	 * and HTTP port; the error is wrapped and rethrown to the caller.
	 */
	public static void registerPushServer(InetSocketAddress address,int httpPort,String mgmtHost,int mgmtPort) throws Exception{
		try {
			// Probing starts before the list is written, so a server that never comes up is
			// removed later by detectorPushServer.
			ServerDetectManager.addDetectAddress(address);
			try {
				// A random delay of up to one second spreads out servers that start together,
				// since the read-modify-write of the cached list below is not locked.
				Thread.sleep((int) (Math.random() * 1000));
			} catch (InterruptedException e1) {}
			ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
			//先获取ip，判断是否已经存在
			List<Map<String, String>>  pushServerList = null;
			if(cache.keyExists(PushMgmtConstant.MEM_PUSH_SERVER_KEY)){
				pushServerList = (List<Map<String,String>>)cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY);
			}else{
				pushServerList = new CopyOnWriteArrayList<Map<String, String>>();
			}
			boolean addFlag = true;
			// A server with the same host and MQTT port but a different HTTP port counts as a new
			// entry.
			for(Map<String,String> pushServerMap:pushServerList){
				if(address.getAddress().getHostAddress().equals(pushServerMap.get("host")) 
						&& String.valueOf(address.getPort()).equals(pushServerMap.get("mqttPort")) 
						&& String.valueOf(httpPort).equals(pushServerMap.get("httpPort"))){
					addFlag = false;
					break;
				}
			}
			if(addFlag){
				Map<String,String> addressInfo = new HashMap<String, String>();
				addressInfo.put("host", address.getAddress().getHostAddress());
				addressInfo.put("mqttPort", String.valueOf(address.getPort()));
				addressInfo.put("httpPort", String.valueOf(httpPort));
				addressInfo.put("mgmtHost", mgmtHost);
				addressInfo.put("mgmtPort", String.valueOf(mgmtPort));
				pushServerList.add(addressInfo);
				// Must run before the cache writes: it recomputes isChangeKey from the new list,
				// so the key stored next matches the list stored with it.
				setPushServerList(pushServerList);
				
				cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, pushServerList);
				// The AtomicInteger itself is stored; other nodes compare its value with their own
				// isChangeKey.
				cache.put(PushMgmtConstant.IS_CHANGE_KEY, isChangeKey);
			}else{
				log.error(String.valueOf(ServerProperties.getServerPort()) + "重复地址，无需注册"+address+"["+httpPort+"]");
			}
		} catch (Exception e) {
			log.error(String.valueOf(ServerProperties.getServerPort()) + "注册推送服务IP["+address+"]异常",e );
			throw new Exception(e);
		}
	}
	
	/**
	 * Removes a push server by host and MQTT port only, after asking it to drop its clients;
	 * errors are logged and not rethrown.
	 */
	public static void unregisterPushServer(final InetSocketAddress address){
		try {
			//通知所有连接到该节点的推送客户端注销
			disconnectPushServer(address);
			ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
			List<Map<String, String>>  pushServerList = null;
			if(cache.keyExists(PushMgmtConstant.MEM_PUSH_SERVER_KEY)){
				pushServerList = (List<Map<String,String>>)cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY);
			}
			if(pushServerList != null && pushServerList.size()>0){
				boolean removeFlag = false;
				for(Map<String,String> pushServerMap:pushServerList){
					// The HTTP port is ignored here, so the first entry with the same host and
					// MQTT port is removed.
					if(address.getAddress().getHostAddress().equals(pushServerMap.get("host")) 
							&& String.valueOf(address.getPort()).equals(pushServerMap.get("mqttPort"))){
						// The loop stops straight after the removal, so the list is not iterated
						// again once it has changed.
						removeFlag =pushServerList.remove(pushServerMap);
						break;
					}
				}
				// If no entry matched, the cache and change key are left alone and only an error
				// is logged.
				if(removeFlag){
					setPushServerList(pushServerList);
					cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, pushServerList);
					
					cache.put(PushMgmtConstant.IS_CHANGE_KEY, isChangeKey);
				}else{
					log.error(String.valueOf(ServerProperties.getServerPort()) + "推送服务注销失败"+address);
				}
				// Probing stops even when no entry matched, but not when the cached list is
				// missing or empty.
				ServerDetectManager.removeDetectAddress(address);
			}
		} catch (Exception e) {
			log.error(String.valueOf(ServerProperties.getServerPort()) + "注销推送服务IP["+address+"]异常",e );
		}
	}

	/**
	 * Returns the local list with each entry's BALANCE_CLIENT_NUM set from the helper's balance
	 * map; an address the helper does not know gives the string "null".
	 */
	public static List<Map<String, String>> takePushServerListWithZK() throws Exception{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		//可用节点
		for(Map<String, String> pushServerMap :pushServerList  ){
			InetSocketAddress address = new InetSocketAddress(pushServerMap.get("host"), Integer.valueOf(pushServerMap.get("mqttPort")));
			// Writes into the shared entry maps themselves, so the field stays visible in
			// pushServerList after the call.
			pushServerMap.put(PushMgmtConstant.BALANCE_CLIENT_NUM, String.valueOf(loadBalanceHelper.getBalanceMap().get(address)));
			list.add(pushServerMap);
		}
		return list;
	}
	
	/**
	 * Reloads the local list from the cache when the cached change key differs from the local one,
	 * then returns it with balance counts added.
	 */
	public static List<Map<String, String>> takePushServerList() throws Exception{
		ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
		AtomicInteger changeKey = null;
		if(cache.keyExists(PushMgmtConstant.IS_CHANGE_KEY)){
			changeKey = (AtomicInteger)cache.get(PushMgmtConstant.IS_CHANGE_KEY);
		}
		// For example, a local key of 1234 and a cached key of 5678 trigger a reload; equal keys
		// or no cached key keep the local list.
		if(changeKey != null && getIsChangeKey() != changeKey.intValue()){
			log.debug(String.valueOf(ServerProperties.getServerPort()) + "local key:"+getIsChangeKey());
			log.debug(String.valueOf(ServerProperties.getServerPort()) + "cache key:"+changeKey);
			if(cache.keyExists(PushMgmtConstant.MEM_PUSH_SERVER_KEY)){
				setPushServerList((List<Map<String,String>>)cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY));
			}
		}
		return takePushServerListWithZK();
	}
	
	/**ZK实现，发现新节点
	 * @param pushServerList
	 */
	public static void addPushServerListWithZK(List<Map<String, String>> pushServerList){
		LoadBalanceManager.pushServerList.addAll(pushServerList);
		LoadBalanceManager.pushServerList = updateClientNum(LoadBalanceManager.pushServerList);
		resetLoadBalance();
	}
	/**ZK实现，移除过期节点
	 * @param pushServerList
	 */
	public static void removePushServerListWithZK(List<Map<String, String>> pushServerList){
		// Removal uses map equality, so entries that updateClientNum has already given extra
		// fields may no longer equal the maps passed in.
		LoadBalanceManager.pushServerList.removeAll(pushServerList);
		LoadBalanceManager.pushServerList = updateClientNum(LoadBalanceManager.pushServerList);
		resetLoadBalance();
	}
	/**
	 * Rebuilds the helper from pushServerList when needed; under LeastConnections it weights each
	 * server by its client count and leaves out servers at or over their limit.
	 */
	private static void resetLoadBalance (){
		boolean overLimit = false;
		if(loadBalanceType.name().equalsIgnoreCase(LoadBalanceHelper.LoadBalanceType.LeastConnections.name())){
			pushServerOverLimit.clear();
			Map<InetSocketAddress, Integer> addressMap = new HashMap<InetSocketAddress, Integer>();
			for(Map<String, String> pushServerMap : pushServerList){
				InetSocketAddress address = new InetSocketAddress( pushServerMap.get("host"), Integer.valueOf(pushServerMap.get("mqttPort")));
					// An empty or missing client count is taken as 0.
					int clientNum = Integer.valueOf(StringUtil.isEmpty(pushServerMap.get(PushMgmtConstant.CLIENT_NUM)) ? "0" : pushServerMap.get(PushMgmtConstant.CLIENT_NUM));
					try{
						// Limits are checked only when IS_OVER_LIMIT is configured as "true";
						// otherwise every server goes into the helper.
						if("true".equalsIgnoreCase(MobileConfig.getValue(PushMgmtConstant.IS_OVER_LIMIT))){
							StringBuffer pushServerKey = new StringBuffer();
							pushServerKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort());
							
							StringBuffer maxKey = new StringBuffer();
							maxKey.append(pushServerKey.toString()).append(":").append(PushMgmtConstant.MAX_CLIENT_NUM);
							
							ICache serverCache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
							// The limit comes from the cache key "host:port:" plus MAX_CLIENT_NUM,
							// or from the default; for example 500 clients against a limit of 500
							// counts as over.
							if(clientNum >= Integer.parseInt(serverCache.get(maxKey.toString()) == null ? PushMgmtConstant.DEFAULT_MAX_CLIENT_NUM : (String)serverCache.get(maxKey.toString()))){
								overLimit = true;
								pushServerOverLimit.put(pushServerKey.toString(), overLimit);
								// Skipping addressMap.put leaves the full server out of the new
								// helper, so it gets no new clients.
								continue;
							}else{
								pushServerOverLimit.put(pushServerKey.toString(), false);
							}
						}
					}catch (Exception e) {
						log.error("获取最大客户连接数时出错：", e);
					}
				addressMap.put(address, clientNum);
			}
			// The list hash includes the client-count fields, so changed counts also force a
			// rebuild; any full server forces one as well, so it is dropped.
			if(pushServerList.hashCode() != balanceHashCode.get() || overLimit){
				log.info("rebalance: [old hash : "+balanceHashCode.get()+"],[new hash : "+pushServerList.hashCode() +"]");
				log.info("overLimit : "+overLimit);
				balanceHashCode.set(pushServerList.hashCode());
				loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(loadBalanceType, addressMap);
			}
		
		}else{
			List<InetSocketAddress> pushServerAddresses = new ArrayList<InetSocketAddress>();
			for(Map<String, String> pushServerMap : pushServerList){
					InetSocketAddress address = new InetSocketAddress( pushServerMap.get("host"), Integer.valueOf(pushServerMap.get("mqttPort")));
					pushServerAddresses.add(address);
			}
			// Other strategies get only the address list, with no counts, and rebuild only when
			// the list's hash changes.
			if(pushServerList.hashCode() != balanceHashCode.get()){
				log.info("rebalance: [old hash : "+balanceHashCode.get()+"],[new hash : "+pushServerList.hashCode() +"]");
				balanceHashCode.set(pushServerList.hashCode());
				loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(loadBalanceType, pushServerAddresses);
			}
		}
	
	}

	/**
	 * Replaces the local list, updates the change key, refreshes client counts and rebalances, in
	 * that order.
	 */
	public static void setPushServerList(List<Map<String, String>> pushServerList) {
		// An empty list leaves isChangeKey unchanged but still replaces the local list and
		// rebalances.
		if(pushServerList.size() > 0){
			// The key is the hash of the list as returned by ListSortUtils.mapSortUtils, taken
			// before updateClientNum adds count fields.
			List<Map<String,String>> serverList = ListSortUtils.mapSortUtils(pushServerList);
			setIsChangeKey(serverList.hashCode());
			log.debug(String.valueOf(ServerProperties.getServerPort()) + "[cache key:"+isChangeKey+"]");
			log.debug(String.valueOf(ServerProperties.getServerPort()) + "[pushServerList size:"+pushServerList.size()+"]");
		}
		LoadBalanceManager.pushServerList = updateClientNum(pushServerList);
		resetLoadBalance();
	}

	public static int getIsChangeKey() {
		return isChangeKey.get();
	}

	public static void setIsChangeKey(int isChangeKey) {
		LoadBalanceManager.isChangeKey.set(isChangeKey);
	}

	/**
	 * Asks the route found for this address to disconnect its clients, using an async HTTP POST
	 * with action DisconnectById; the reply is only logged.
	 */
	public static void disconnectPushServer(final InetSocketAddress address){
		// The mask clears the top four bits of the hash, giving a non-negative id below 2^28 that
		// both this method and detectorPushServer use for the route lookup.
		String clientId = String.valueOf(address.hashCode() & 0x0FFFFFFF);
		// With no route for that id nothing is sent and nothing is logged.
		RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);
		if(routeEntity != null){
			//调用http实现
			String url = "http://" + routeEntity.getHost() + ":" + routeEntity.getPort()+PushMgmtConstant.PUSH_CONTEXT_PATH;
			Map<String,Object> postParam = new HashMap<String,Object> ();
			postParam.put("action",PushMgmtConstant.PushAction.DisconnectById);
			IData data = new DataMap();
			data.put("clientId",clientId);
			postParam.put("data",data.toString());
			try{
	        // Returns before the reply arrives; the callbacks run later and only log.
	        UnirestUtil.requestByPostAsync(url, postParam, new Callback<String>() {
	            public void completed(HttpResponse<String> response) {
	                String result = response.getBody().toString();
	                log.debug(String.valueOf(ServerProperties.getServerPort()) + address +result);
	            }
	            public void failed(UnirestException e) {
	            	log.error(String.valueOf(ServerProperties.getServerPort()) + address + e.getMessage());
	            }
	            public void cancelled() {
	            }
	        });
			}catch (Exception e) {
				log.error("清除pushServer异常["+address+"]",e);
			}
		}
	}
	
	/**
	 * Checks that a push server is reachable by posting QueryLimitHost to its route; an HTTP
	 * failure or a missing route unregisters the server.
	 */
	public static void detectorPushServer(final InetSocketAddress address){
		String clientId = String.valueOf(address.hashCode() & 0x0FFFFFFF);
		RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);
		if(routeEntity != null){
			//调用http实现
			String url = "http://" + routeEntity.getHost() + ":" + routeEntity.getPort()+PushMgmtConstant.PUSH_CONTEXT_PATH;
			Map<String,Object> postParam = new HashMap<String,Object> ();
			postParam.put("action",PushMgmtConstant.PushAction.QueryLimitHost);
			try{
	        UnirestUtil.requestByPostAsync(url, postParam, new Callback<String>() {
	            public void completed(HttpResponse<String> response) {
	                String result = response.getBody().toString();
	                log.debug(String.valueOf(ServerProperties.getServerPort()) + address +result);
	            }
	            public void failed(UnirestException e) {
	            	log.error(String.valueOf(ServerProperties.getServerPort()) +address + e.getMessage());
	            	// Runs on the HTTP client's callback thread, so removal happens after this
	            	// method has already returned.
	            	unregisterPushServer(address);
	            }
	            public void cancelled() {
	            }
	        });
			}catch (Exception e) {
				log.error(String.valueOf(ServerProperties.getServerPort()) +"探测pushServer http异常["+address+"]", e);
			}
		}else{
			log.error(String.valueOf(ServerProperties.getServerPort()) + address);
			// A server with no route is removed at once, without sending any request.
			unregisterPushServer(address);
		}
	}
	
	/**
	 * In cache mode returns the "intra_router" map from the cache, or a new empty map that is not
	 * stored; in ZK mode returns the live serverMapping itself, so later changes show through.
	 */
	public static Map<String,String> getServerMapping() throws Exception{
		if(!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())){
			ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
			Map<String,String> map = null;
			if(cache.keyExists("intra_router")){
				map = (Map<String,String>)cache.get("intra_router");
			}
			if(map == null){
				map =new HashMap<String,String> ();
			}
			return map;
		}else{
			return serverMapping;
		}
	}
	
	public static void addServerMapping(String intraIp,String interIp){
		serverMapping.put(intraIp, interIp);
	}
	
	public static void removeServerMapping(String intraIp,String interIp){
		// Removes the entry only while intraIp still maps to that exact interIp.
		serverMapping.remove(intraIp,interIp);
	}

	/**
	 * Clears the mapping: in cache mode by storing an empty map, in ZK mode by deleting one ZK
	 * node per key in the local serverMapping.
	 */
	public static void resetServerMapping() throws Exception{
		if(!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())){
			ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
			cache.put("intra_router", new HashMap());
		}else{
			// The local serverMapping is not cleared here; the ZK deletions do not touch it.
			IZkClient client = ZkClientFactory.getZkClient("push");
			Map<String,String> serverMapping = getServerMapping();
			for(Map.Entry<String, String> pushServerMap:serverMapping.entrySet()){
				client.delete(OperType.ServerMapping, pushServerMap.getKey());
			}
		}
	}

	/**
	 * Records an inner-to-outer address pair after checking that neither is empty; ZK mode writes
	 * a node, cache mode rewrites the whole "intra_router" map.
	 */
	public static void registerPushServerRouter(String intraIp,String interIp) throws Exception{
		if(StringUtil.isEmpty(intraIp)){
			throw new Exception("intraHost为空");
		}
		if(StringUtil.isEmpty(interIp)){
			throw new Exception("interHost为空");
		}
		if("zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())){
			IZkClient client = ZkClientFactory.getZkClient("push");
			client.setValue(OperType.ServerMapping, intraIp, interIp);
		}
		else{
			ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
			Map router = null;
			if(cache.keyExists("intra_router")){
				router = (Map)cache.get("intra_router");
			}
			if(router == null){
				router = new HashMap();
			}
			// A second call with the same inner address overwrites its earlier outer address.
			router.put(intraIp, interIp);
			cache.put("intra_router", router);
		}
	}

	/**
	 * Removes the mapping for intraIp; only intraIp is checked for emptiness, and in cache mode
	 * the map is written back only if it held that key.
	 */
	public static void unregisterPushServerRouter(String intraIp,String interIp) throws Exception{
		if(StringUtil.isEmpty(intraIp)){
			throw new Exception("intraHost为空");
		}
		if("zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())){
			IZkClient client = ZkClientFactory.getZkClient("push");
			client.delete(OperType.ServerMapping, intraIp);
		}
		else{
			ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
			Map router = null;
			if(cache.keyExists("intra_router")){
				router = (Map)cache.get("intra_router");
			}
			if(router != null && router.containsKey(intraIp)){
				router.remove(intraIp);
				cache.put("intra_router", router);
			}
		}
	}

	/*
	 * 同步获取每个内网地址的客户端连接数
	 */
	private static List<Map<String, String>> updateClientNum(List<Map<String, String>> pushServerList){
		// Other strategies return the list untouched.
		if(loadBalanceType.name().equalsIgnoreCase(LoadBalanceHelper.LoadBalanceType.LeastConnections.name())){
			for (Map<String, String> pushServerMap:pushServerList){
				InetSocketAddress address = new InetSocketAddress(pushServerMap.get("host"), Integer.valueOf(pushServerMap.get("mqttPort")));
				try{
					ICache serverCache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
					StringBuffer key = new StringBuffer();
					key.append(address.getAddress().getHostAddress()).append(":").append(address.getPort()).append(":").append(PushMgmtConstant.CLIENT_NUM);
					// The count is stored in the cache as an Integer under "host:port:" plus
					// CLIENT_NUM, and 0 is used when it is missing.
					int clientNum = serverCache.get(key.toString()) == null ? 0 : (Integer)serverCache.get(key.toString());
					
					StringBuffer maxKey = new StringBuffer();
					maxKey.append(address.getAddress().getHostAddress()).append(":").append(address.getPort()).append(":").append(PushMgmtConstant.MAX_CLIENT_NUM);
					// The limit is stored as a String, with the default used when it is missing.
					String strMaxClientNum = serverCache.get(maxKey.toString()) == null ? PushMgmtConstant.DEFAULT_MAX_CLIENT_NUM : (String)serverCache.get(maxKey.toString());
				
					// The entries are changed in place, so the list returned is the same object
					// that was passed in.
					pushServerMap.put(PushMgmtConstant.CLIENT_NUM, String.valueOf(clientNum));
					pushServerMap.put(PushMgmtConstant.UPDATE_CLIENT_NUM, "true");
					pushServerMap.put(PushMgmtConstant.MAX_CLIENT_NUM, strMaxClientNum);
				}catch (Exception e) {
					log.error("从缓存中获取客户连接数出错：", e);
				}
			}
		}

		return pushServerList;
	}
	
	/*
	 * 设置回调方法
	 */
	public static void setIpuOverLimitCallBack(IpuOverLimitCallBack callback){
		// Only one callback is held; a later call replaces the earlier one, and null turns
		// notification off.
		LoadBalanceManager.callback = callback;
	}
	
	/**
	 * 检查服务IP的连接数是否达到最大值
	 */
	private static void checkOverLimit(InetSocketAddress address){
		// Relies on counts that updateClientNum wrote into the list, so it can only be as current
		// as the last refresh.
		if(loadBalanceType.name().equalsIgnoreCase(LoadBalanceHelper.LoadBalanceType.LeastConnections.name())){
			for (Map<String, String> pushServerMap:pushServerList){
				if (pushServerMap.get("host").equalsIgnoreCase(address.getAddress().getHostAddress())
						&& pushServerMap.get("mqttPort").equalsIgnoreCase(String.valueOf(address.getPort()))){
					// Every entry that matches host and MQTT port is checked, not just the first.
					String strClientNum = pushServerMap.get(PushMgmtConstant.CLIENT_NUM);
					String strMaxClientNum = pushServerMap.get(PushMgmtConstant.MAX_CLIENT_NUM);
					// 服务IP的连接数达到最大值时记录日志，并调用回调
					if (!StringUtil.isEmpty(strClientNum) && !StringUtil.isEmpty(strMaxClientNum)
							&& Integer.valueOf(strClientNum) >= Integer.valueOf(strMaxClientNum)){
						log.error("获取到接入服务，当前接入服务:" + address + "客户连接数为[" + strClientNum + "]，已经达到或超过系统设置！");
						// The address is still returned and cached by getPushAddress; this check
						// only logs and notifies.
						if (callback != null) {
							callback.overLimit(address, Integer.valueOf(strClientNum), Integer.valueOf(strMaxClientNum));
						}
					}
				}
			}
		}
	}
}
