/*
 * Tests MqttDetector's ownership rules through the route cache, which maps a push server's
 * host:port to the management server that owns it. An address claimed by another management server
 * is dropped from detection with no callback. A lost connection that this server owns is retried,
 * and a failed retry reports failure. A lost server is queried over its HTTP route with a
 * QueryLimitHost post: it is kept if the route answers and unregistered if not.
 */
package com.ai.ipu.push.mgmt.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.mgmt.detect.impl.MqttDetector;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.ai.ipu.push.mgmt.util.ServerProperties;
import com.ai.ipu.push.server.PushServer;
import com.ai.ipu.server.cache.CacheFactory;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class MqttDetectorTest {

    @Before
    public void serverProperties() {
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1" });
    }

    /**
     * Registers an HTTP route under an id derived from the address hash, masked to 28 bits so it
     * is never negative. For example, a hash of -1 (0xFFFFFFFF) becomes 268435455.
     * UnregisterPushServerTest expects the same id as the clientId in its DisconnectById post.
     */
    private static void route(InetSocketAddress address, int httpPort) {
        RouteEntity route = new RouteEntity();
        route.setHost("127.0.0.1");
        route.setPort(httpPort);
        ServerRouteManager.registerRouteServer(String.valueOf(address.hashCode() & 0x0FFFFFFF), route);
    }

    @Test
    public void serverOwnedByAnotherMgmtIsDroppedWithoutConnecting() throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", TestSupport.freePort());
        ServerDetectManager.addDetectAddress(address);
        CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE).put("127.0.0.1:" + address.getPort(), "127.0.0.1:9090");
        List<String> results = new CopyOnWriteArrayList<String>();

        new MqttDetector().detect(address, recordTo(results));

        // Neither onSuccess nor onFailure is called; the address is only removed from detection.
        assertTrue(results.isEmpty());
        assertFalse(ServerDetectManager.takeDetectAddresses().contains(address));
    }

    @Test
    public void lostConnectionIsMadeAgainWhileThisMgmtOwnsServer() throws Exception {
        int mqttPort = TestSupport.freePort();
        PushServer pushServer = new PushServer("127.0.0.1", mqttPort, TestSupport.freePort(), 0);
        pushServer.start();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", mqttPort);
        List<String> results = new CopyOnWriteArrayList<String>();
        MqttDetector detector = new MqttDetector();
        // With no owner in the cache, the first detect connects and reports the string success.
        detector.detect(address, recordTo(results));
        assertEquals(Arrays.asList("success"), results);
        // The cache names this management server as owner only after the connection is made. That
        // ownership is what makes the detector reconnect after the loss instead of dropping the
        // address.
        CacheFactory.getCache(PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE).put("127.0.0.1:" + mqttPort, "127.0.0.1:8090");

        // 连接丢失后缓存仍记着本管理服务：重新连接，连不上就是探测失败
        pushServer.stop();
        // The loss is reported as failure through the callback given to the first detect call,
        // with no new detect call.
        TestSupport.await("探测连接丢失", () -> results.contains("failure"));
        results.clear();
        // A second detect on the same detector tries the stopped server again and reports exactly
        // one failure.
        detector.detect(address, recordTo(results));
        assertEquals(Arrays.asList("failure"), results);
    }

    /**
     * Records outcomes into a thread-safe list, because the lost-connection failure is written
     * from another thread while the test polls. onSuccess stores the detector's result string, and
     * onFailure stores the word failure.
     */
    private static Detector.Callback recordTo(final List<String> results) {
        return new Detector.Callback() {
            public void onSuccess(String result) {
                results.add(result);
            }

            public void onFailure(Throwable e) {
                results.add("failure");
            }
        };
    }

    @Test
    public void lostServerIsQueriedThroughItsRoute() throws Exception {
        int httpPort = TestSupport.freePort();
        BlockingQueue<String> requests = TestSupport.recordPush(httpPort);
        // No push server is started at either address, so only the HTTP route's answer decides
        // whether each one is kept.
        InetSocketAddress routed = new InetSocketAddress("127.0.0.1", 1883);
        InetSocketAddress deadRoute = new InetSocketAddress("127.0.0.1", 1884);
        LoadBalanceManager.registerPushServer(routed, 8081, "127.0.0.1", 8090);
        LoadBalanceManager.registerPushServer(deadRoute, 8082, "127.0.0.1", 8090);
        // The routed server's route points at the stub; the other route points at an unbound port.
        route(routed, httpPort);
        route(deadRoute, TestSupport.freePort());

        // 路由的 /push 应答了 QueryLimitHost：保留；路由不通：注销
        LoadBalanceManager.detectorPushServer(routed);
        LoadBalanceManager.detectorPushServer(deadRoute);
        assertEquals("action=QueryLimitHost", requests.poll(10, TimeUnit.SECONDS));
        // The unregistering is awaited because it may complete after detectorPushServer returns.
        TestSupport.await("路由不通的推送服务注销", () -> LoadBalanceManager.takePushServerList().size() == 1);
        assertEquals("1883", LoadBalanceManager.takePushServerList().get(0).get("mqttPort"));
        assertTrue(ServerDetectManager.takeDetectAddresses().contains(routed));
        assertFalse(ServerDetectManager.takeDetectAddresses().contains(deadRoute));
    }
}
