/*
 * Runs MQTT detection on a two-second schedule against a real PushServer. Once a pass connects,
 * the route cache records this management server as owner, and the server stays listed through
 * later passes. After the push server stops, the lost connection has no HTTP route to fall back
 * on, so the server leaves both the list and the detect addresses.
 */
package com.ai.ipu.push.mgmt.detect;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.push.server.PushServer;
import com.ai.ipu.server.cache.CacheFactory;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduledMqttDetectionTest {

    @BeforeClass
    public static void detectEveryTwoSeconds() {
        // Quartz cron fields start with seconds, so 0/2 fires on every even second; the property
        // is set before any test starts.
        System.setProperty("detectorCrontab", "0/2 * * * * ?");
    }

    @Test
    public void scheduledDetectionOwnsLiveServerAndDropsLostOne() throws Exception {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
        final int mqttPort = TestSupport.freePort();
        PushServer pushServer = new PushServer("127.0.0.1", mqttPort, TestSupport.freePort(), 0);
        pushServer.start();
        final InetSocketAddress address = new InetSocketAddress("127.0.0.1", mqttPort);
        // The second argument is an HTTP port, but the test registers no route for it, so nothing
        // answers over HTTP after the connection is lost.
        LoadBalanceManager.registerPushServer(address, 8081, "127.0.0.1", 8090);

        final ICache cache = CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
        TestSupport.await("探测成功，缓存记下本管理服务",
                () -> "127.0.0.1:8090".equals(cache.get("127.0.0.1:" + mqttPort)));
        // Waiting 2.5 s lets at least one more pass run, so the count of 1 shows that a repeat
        // detection neither drops nor duplicates the server.
        Thread.sleep(2500);
        assertEquals(1, LoadBalanceManager.takePushServerList().size());

        // 推送服务停止：探测连接丢失，没有路由，注销
        pushServer.stop();
        TestSupport.await("连接丢失后注销", () -> LoadBalanceManager.takePushServerList().isEmpty()
                && !ServerDetectManager.takeDetectAddresses().contains(address));
    }
}
