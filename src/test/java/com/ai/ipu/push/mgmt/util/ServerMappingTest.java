/*
 * Checks internal-to-external host mappings kept in the cache registry. An empty internal host and
 * a null external host are each rejected with their own message. Registered pairs are returned by
 * both getServerMapping and IpUtil.takeInternetIp. An unmapped host makes takeInternetIp throw,
 * and reset empties the mapping.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerMappingTest {

    @Test
    public void mappingsInCacheRegistry() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        try {
            LoadBalanceManager.registerPushServerRouter("", "203.0.113.5");
            fail();
        } catch (Exception e) {
            // The message names the empty argument, so a caller can tell which host was missing.
            assertEquals("intraHost为空", e.getMessage());
        }
        try {
            LoadBalanceManager.registerPushServerRouter("192.168.0.5", null);
            fail();
        } catch (Exception e) {
            assertEquals("interHost为空", e.getMessage());
        }

        LoadBalanceManager.registerPushServerRouter("192.168.0.5", "203.0.113.5");
        LoadBalanceManager.registerPushServerRouter("192.168.0.6", "203.0.113.6");
        assertEquals("203.0.113.5", LoadBalanceManager.getServerMapping().get("192.168.0.5"));
        assertEquals("203.0.113.6", IpUtil.takeInternetIp("192.168.0.6"));

        LoadBalanceManager.unregisterPushServerRouter("192.168.0.5", "203.0.113.5");
        try {
            // Once unmapped, the lookup throws a RuntimeException whose message starts with ip:
            // followed by the host.
            IpUtil.takeInternetIp("192.168.0.5");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("ip:192.168.0.5"));
        }
        LoadBalanceManager.resetServerMapping();
        assertTrue(LoadBalanceManager.getServerMapping().isEmpty());
    }
}
