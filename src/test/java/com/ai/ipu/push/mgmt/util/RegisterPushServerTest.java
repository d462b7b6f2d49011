/*
 * Checks that registering the same address twice leaves one list entry, with host, MQTT port and
 * HTTP port as strings, and that registering also adds the address to detection.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RegisterPushServerTest {

    @Test
    public void repeatedRegistrationIsNotAdded() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 1883);
        LoadBalanceManager.registerPushServer(address, 8081, "127.0.0.1", 8090);
        // The second call is identical, so a single entry shows the repeat was skipped rather than
        // added.
        LoadBalanceManager.registerPushServer(address, 8081, "127.0.0.1", 8090);

        List<Map<String, String>> list = LoadBalanceManager.takePushServerList();
        assertEquals(1, list.size());
        assertEquals("127.0.0.1", list.get(0).get("host"));
        assertEquals("1883", list.get(0).get("mqttPort"));
        assertEquals("8081", list.get(0).get("httpPort"));
        assertTrue(ServerDetectManager.takeDetectAddresses().contains(address));
    }
}
