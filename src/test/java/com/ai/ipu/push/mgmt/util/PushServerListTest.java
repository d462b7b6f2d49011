/*
 * Registers two push servers, hands out addresses to three clients, and checks that every list
 * entry carries a balanceClientNum and that the counts add up to the three assignments.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PushServerListTest {

    @Test
    public void listCarriesBalanceClientNum() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 1883), 8081, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 1884), 8082, "127.0.0.1", 8090);
        for (String clientId : new String[] { "c1", "c2", "c3" }) {
            LoadBalanceManager.getPushAddress(clientId);
        }

        Map<String, String> balance = new HashMap<String, String>();
        for (Map<String, String> pushServer : LoadBalanceManager.takePushServerList()) {
            balance.put(pushServer.get("mqttPort"), pushServer.get("balanceClientNum"));
        }
        assertEquals(2, balance.size());
        // The sum holds for any split, such as 2 and 1 or 3 and 0, so the test does not depend on
        // the balance type.
        assertEquals(3, Integer.parseInt(balance.get("1883")) + Integer.parseInt(balance.get("1884")));
    }
}
