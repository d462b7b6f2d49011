/*
 * Drives HTTP detection against a local /push stub. A detect list held only in the route cache is
 * probed on the first run. After one live and one dead push server are registered, the dead one is
 * unregistered, and the live one stays both in the push server list and among the detect
 * addresses.
 */
package com.ai.ipu.push.mgmt.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.server.cache.CacheFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpDetectionTest {

    @Test
    public void deadServerIsUnregisteredLiveOneKept() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        int livePort = TestSupport.freePort();
        BlockingQueue<String> requests = TestSupport.recordPush(livePort);
        final InetSocketAddress live = new InetSocketAddress("127.0.0.1", livePort);
        final InetSocketAddress dead = new InetSocketAddress("127.0.0.1", TestSupport.freePort());
        // 探测列表只在缓存里（管理服务重启后）：第一次执行就探测
        CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE)
                .put("127.0.0.1:8090detectPushServer", new HashSet<InetSocketAddress>(Collections.singleton(live)));
        ServerDetectManager.executeDetectByHttp();
        // The stub records the detector's GET by its method name only.
        assertEquals("GET", requests.poll(10, TimeUnit.SECONDS));

        // Each address's port doubles as its HTTP port. Only the live one has the stub listening
        // there, so only it can answer the probe.
        LoadBalanceManager.registerPushServer(live, livePort, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(dead, dead.getPort(), "127.0.0.1", 8090);

        ServerDetectManager.executeDetectByHttp();

        assertEquals("GET", requests.poll(10, TimeUnit.SECONDS));
        // The removal is awaited rather than checked at once, so it may complete after
        // executeDetectByHttp returns.
        TestSupport.await("探测失败的推送服务注销", () -> !ServerDetectManager.takeDetectAddresses().contains(dead));
        assertEquals(1, LoadBalanceManager.takePushServerList().size());
        assertEquals(String.valueOf(livePort), LoadBalanceManager.takePushServerList().get(0).get("mqttPort"));
        assertTrue(ServerDetectManager.takeDetectAddresses().contains(live));
    }
}
