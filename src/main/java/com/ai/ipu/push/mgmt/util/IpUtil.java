/*
 * Helpers for finding push-server addresses: mapping an intranet IP to its internet IP through
 * LoadBalanceManager's server mapping, choosing a local IPv4 address, and parsing ZooKeeper node
 * paths whose last segment is "host:mqttPort", with the node data holding the HTTP port.
 * isExistInDetectAddress checks a host and ports against the server list LoadBalanceManager reads
 * from ZooKeeper. The static block sets UnirestUtil's default timeouts once, when the class loads.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.common.http.UnirestUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpUtil {

	static {
		// 默认连接测试超时时间设为500毫秒
		UnirestUtil.setDefaultTimeout(500L, 1000L);
	}
	
	/**
	 * 通过内网IP到映射表中查找出对应的internetIp
	 * @param intranetIp
	 * @return
	 */
	public static String takeInternetIp(String intranetIp) {
		String internetIp = intranetIp;
		Map<String, String> router = new HashMap<String, String>();
		try {
			router = LoadBalanceManager.getServerMapping();
		} catch (Exception e) {
			IpuUtility.error("获取路由列表异常["+intranetIp+"]",e);
		}
		// router can be null here when getServerMapping returns null; the empty default map only
		// remains when that call throws.
		if(router != null && router.containsKey(intranetIp)){
			internetIp = router.get(intranetIp);
		}else{
			String message = "ip:"+intranetIp+"router:["+router+"]";
			IpuUtility.error(message);
		}
		return internetIp;
	}
	
	/**
	 * 获取内网地址
	 * @return
	 * @throws SocketException
	 */
	public static String getHostAddress() throws SocketException {
		InetAddress ip = null;
		List<String> addressList = new ArrayList<String>();

		Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		while (allNetInterfaces.hasMoreElements()) {
			NetworkInterface netInterface = allNetInterfaces.nextElement();

			Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				ip = addresses.nextElement();
				// ipv4 and not ending with .1
				if (ip != null && ip instanceof Inet4Address && !ip.getHostAddress().endsWith(".1")) {
					addressList.add(ip.getHostAddress());
				}
			}
		}
		Collections.sort(addressList);
		return addressList.get(0);
	}

	/**
	 * 判断地址是否存在于服务侦测列表中
	 * 
	 * @param host 服务的地址
	 * @param mqttPort 服务的mqtt端口
	 * @param httpPort 服务的http端口
	 * @return
	 * @throws Exception
	 */
	public static boolean isExistInDetectAddress(String host, String mqttPort, String httpPort) throws Exception {
		List<Map<String, String>> pushServerList = LoadBalanceManager.takePushServerListWithZK();
		for (Map<String, String> pushServerMap : pushServerList) {
			// host and mqttPort must not be null, since equals is called on them; a null httpPort
			// means only host and MQTT port are compared.
			if (host.equals(pushServerMap.get("host"))) {
				if (mqttPort.equals(pushServerMap.get("mqttPort"))) {
					// 首个匹配的host和mqtt端口决定结果
					return httpPort == null || httpPort.equals(pushServerMap.get("httpPort"));
				}
			}
		}
		return false;
	}
	
	/**
	 * 从ZK的path和数据中获取推送服务地址
	 * 
	 * @param path
	 * @param byteArr
	 * @return
	 */
	public static Map<String, String> getAddressDataWithZK(String path, byte[] byteArr) {
		if (path == null || byteArr == null) {
			return null;
		}
		String serverStr = path.substring(path.lastIndexOf("/") + 1);
		String[] serverArr = serverStr.split(":");
		// The node data is decoded with the platform default charset; mgmtHost and mgmtPort
		// describe this management server, taken from ServerProperties.
		String httpPort = new String(byteArr);
		String mgmtHost = ServerProperties.getServerIp();
		String mgmtPort = String.valueOf(ServerProperties.getServerPort());
		
		Map<String, String> addressData = new HashMap<String, String>();
		addressData.put("host", serverArr[0]);
		addressData.put("mqttPort", serverArr[1]);
		addressData.put("httpPort", httpPort);
		addressData.put("mgmtHost", mgmtHost);
		addressData.put("mgmtPort", mgmtPort);
		
		return addressData;
	}
	
	/**
	 * 从ZK的path中获取推送服务地址
	 * 
	 * @param path
	 * @return
	 */
	public static InetSocketAddress getSocketAddrWithZK(String path) {
		if (path == null) {
			return null;
		}
		String serverStr = path.substring(path.lastIndexOf("/") + 1);
		String[] serverArr = serverStr.split(":");
		
		// A non-numeric port makes parseInt throw NumberFormatException.
		return new InetSocketAddress(serverArr[0], Integer.parseInt(serverArr[1]));
	}
	
	/**
	 * 校验端口是否在有效范围内
	 * @param port
	 * @return
	 */
	public static boolean isValidPort(int port) {
		// Accepts 1 through 65534; 0, negatives and 65535 return false.
		return (0 < port && port < 65535);
	}

	/**
	 * 通过zk的path获取内部IP
	 * 
	 * @return
	 */
	public static String getIntraIpWithZK(String path) {
		String ip = null;

		if (!StringUtil.isEmpty(path)) {
			ip = path.substring(path.lastIndexOf("/") + 1);
		}

		return ip;
	}

}
