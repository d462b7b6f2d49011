/*
 * Checks that a route registered under a client id reads back with its host and port, and that the
 * lookup returns null once the route is unregistered.
 */
package com.ai.ipu.push.mgmt.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServerRouteManagerTest {

    @Test
    public void routeIsKeptUntilUnregistered() {
        RouteEntity route = new RouteEntity();
        route.setHost("127.0.0.1");
        route.setPort(8081);
        ServerRouteManager.registerRouteServer("client1", route);

        RouteEntity found = ServerRouteManager.getRouteServer("client1");
        assertEquals("127.0.0.1", found.getHost());
        assertEquals(8081, found.getPort());

        ServerRouteManager.unregisterRouteServer("client1");
        assertNull(ServerRouteManager.getRouteServer("client1"));
    }
}
