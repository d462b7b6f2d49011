/*
 * Checks round-robin assignment. With no push servers the address is null. New clients alternate
 * between two servers. A client asking again within the idempotent window keeps its server and
 * does not use up a turn.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;

import org.junit.Test;

public class RoundRobinTest {

    @Test
    public void clientsTakeServersInTurnAndKeepTheirsWithinIdempotentSeconds() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        assertNull(LoadBalanceManager.getPushAddress("c0"));

        LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 1883), 8081, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 1884), 8082, "127.0.0.1", 8090);
        InetSocketAddress first = LoadBalanceManager.getPushAddress("c1");
        InetSocketAddress second = LoadBalanceManager.getPushAddress("c2");
        assertNotEquals(first, second);
        // c1 gets first and c2 gets second, so c3 wraps back to first.
        assertEquals(first, LoadBalanceManager.getPushAddress("c3"));
        // 轮到 second，但 c1 在幂等秒数内仍得到原来的服务
        assertEquals(first, LoadBalanceManager.getPushAddress("c1"));
        // c4 still gets second after c1's repeat, which shows that a kept assignment does not
        // advance the turn.
        assertEquals(second, LoadBalanceManager.getPushAddress("c4"));
    }
}
