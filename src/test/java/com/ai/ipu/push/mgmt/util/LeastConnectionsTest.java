/*
 * Under the LeastConnections balance type, checks three rules. The push server with fewer cached
 * clients is chosen. A server at its max still gets clients but fires the over-limit callback.
 * With isOverLimit set, the full server is skipped, even for a client that had it before.
 */
package com.ai.ipu.push.mgmt.util;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.cache.CacheFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class LeastConnectionsTest {

    @BeforeClass
    public static void leastConnections() {
        // Set before the class's test runs, so the type is already in place when the first address
        // is requested.
        System.setProperty("loadBalanceType", "LeastConnections");
    }

    @Test
    public void fewestClientsWinsAndOverLimitIsReported() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        InetSocketAddress a = new InetSocketAddress("127.0.0.1", 1883);
        InetSocketAddress b = new InetSocketAddress("127.0.0.1", 1884);
        LoadBalanceManager.registerPushServer(a, 8081, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(b, 8082, "127.0.0.1", 8090);
        ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
        // Client counts are kept in the route cache under host:port:clientNum; 4 against 5 makes
        // 1883 the less loaded.
        cache.put("127.0.0.1:1883:clientNum", 4);
        cache.put("127.0.0.1:1884:clientNum", 5);
        final List<InetSocketAddress> overLimit = new CopyOnWriteArrayList<InetSocketAddress>();
        LoadBalanceManager.setIpuOverLimitCallBack((address, clientNum, maxClientNum) -> overLimit.add(address));

        assertEquals(a, LoadBalanceManager.getPushAddress("c1"));
        assertEquals(Collections.emptyList(), overLimit);

        // a 达到上限：仍分配，但回调告警
        cache.put("127.0.0.1:1883:maxClientNum", "4");
        // maxClientNum 4 with clientNum 4 puts a at its limit. The limit is stored as a string,
        // while the count is an integer.
        assertEquals(a, LoadBalanceManager.getPushAddress("c2"));
        assertEquals(Collections.singletonList(a), overLimit);

        // isOverLimit=true：a 不再分配，c1 在幂等秒数内也换到 b
        System.setProperty("isOverLimit", "true");
        assertEquals(b, LoadBalanceManager.getPushAddress("c3"));
        // c1 was given a within the idempotent window but is moved to b. The callback does not
        // fire again, so the list still holds only a.
        assertEquals(b, LoadBalanceManager.getPushAddress("c1"));
        assertEquals(Collections.singletonList(a), overLimit);
    }
}
