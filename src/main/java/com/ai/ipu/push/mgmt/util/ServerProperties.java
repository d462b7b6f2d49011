/*
 * Reads startup arguments of the form --name=value into static fields that the getters return.
 * setServerProperties must run before the getters, or the int fields read 0 and the string fields
 * null. The server IP alone falls back to the host's address when it was not supplied.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;

import java.net.SocketException;

public class ServerProperties {
    protected final static ILogger log = IpuLoggerFactory.createLogger(ServerProperties.class);

	private static int serverPort;
	private static String serverIp;
	private static int ssl;
	/** 注册中心地址 */
	private static String pushServerRegistry;

	public static void setServerProperties(String[] args) {
		for (String str : args) {
			// Tests use contains and run in order, so the first matching branch wins.
			// "--server.port=8080" yields 8080 from the text after the first '='. A non-numeric
			// value throws NumberFormatException.
			if (str.contains("--server.port")) {
				serverPort = Integer.valueOf(str.substring(str.indexOf("=") + 1));
			} else if (str.contains("--server.ip")) {
				serverIp = str.substring(str.indexOf("=") + 1);
			} else if (str.contains("--ssl")) {
				ssl = Integer.valueOf(str.substring(str.indexOf("=") + 1));
			}else if (str.contains("--push.server.registry")) {
				pushServerRegistry = str.substring(str.indexOf("=") + 1);
			}
		}
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static String getServerIp() {
		// An empty IP is resolved once and then cached in the field. On SocketException the error
		// is logged and the field is returned unchanged.
		if(StringUtil.isEmpty(serverIp)) {
			try {
				serverIp = IpUtil.getHostAddress();
			} catch (SocketException e) {
				log.error("获取serverIp失败："+e.getMessage());
			} 
		}
		return serverIp;
	}

	public static String getPushServerRegistry() {
		return pushServerRegistry;
	}
	
	public static int getSsl() {
		return ssl;
	}


}
