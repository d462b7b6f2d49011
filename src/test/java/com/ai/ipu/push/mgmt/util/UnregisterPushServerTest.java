/*
 * Checks that unregistering a push server removes it from the list and from detection, leaves the
 * other server in both, and posts a DisconnectById for the client routed to it to that route's
 * /push endpoint.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UnregisterPushServerTest {

    @Test
    public void unregisterDisconnectsRoutedClientAndLeavesLists() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        int httpPort = TestSupport.freePort();
        BlockingQueue<String> requests = TestSupport.recordPush(httpPort);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 1883);
        InetSocketAddress other = new InetSocketAddress("127.0.0.1", 1884);
        // The removed server's HTTP port is the stub's port, and its route below points there too,
        // so the stub receives the disconnect post.
        LoadBalanceManager.registerPushServer(address, httpPort, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(other, 8082, "127.0.0.1", 8090);
        RouteEntity route = new RouteEntity();
        route.setHost("127.0.0.1");
        route.setPort(httpPort);
        // Uses the same masked hash as MqttDetectorTest's route helper, for example -1 masked to
        // 268435455. This id must reach the DisconnectById body as the clientId.
        String clientId = String.valueOf(address.hashCode() & 0x0FFFFFFF);
        ServerRouteManager.registerRouteServer(clientId, route);

        // The other server at 1884 is registered but unrouted, and it must stay untouched.
        LoadBalanceManager.unregisterPushServer(address);

        assertEquals(1, LoadBalanceManager.takePushServerList().size());
        assertEquals("1884", LoadBalanceManager.takePushServerList().get(0).get("mqttPort"));
        assertFalse(ServerDetectManager.takeDetectAddresses().contains(address));
        assertTrue(ServerDetectManager.takeDetectAddresses().contains(other));
        String request = requests.poll(10, TimeUnit.SECONDS);
        // The stub URL-decodes the form, so the action field and the JSON clientId can be matched
        // as plain text.
        assertTrue(request, request.contains("action=DisconnectById"));
        assertTrue(request, request.contains("\"clientId\":\"" + clientId + "\""));
    }
}
