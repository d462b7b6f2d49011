/*
 * Mutable host and port pair for one routing service; unset fields stay null and 0.
 */
package com.ai.ipu.push.mgmt.route;

/**
 * 路由服务实体，以JSON存于缓存
 */
public class RouteEntity {
	private String host;
	private int port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
