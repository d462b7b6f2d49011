package com.ai.ipu.push.mgmt.intf;

import java.net.InetSocketAddress;

/**
 * Callback for connection-limit overruns; receives the address plus current and maximum counts.
 */
public interface IpuOverLimitCallBack {

	/**
	 * 超限回调方法
	 * 
	 * @param socketAddress
	 * @param allConnectionCount
	 * @param maxConnectionCount
	 */
	public void overLimit(InetSocketAddress socketAddress, int allConnectionCount, int maxConnectionCount);
}
