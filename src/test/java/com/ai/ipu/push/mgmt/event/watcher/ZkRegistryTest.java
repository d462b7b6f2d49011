/*
 * Starts the management server in ZooKeeper registry mode against an in-process TestingServer. It
 * checks that push server nodes under /Server and mappings from internal to external hosts are
 * both mirrored from ZooKeeper. Nodes join, update and leave both the push server list and the
 * detect addresses. Mappings appear, change, disappear and are reset. Every check is awaited,
 * because the changes arrive through watches rather than within the call that made them.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.IpUtil;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.BeforeClass;
import org.junit.Test;

/** 以 ZooKeeper 为注册中心启动管理服务 */
public class ZkRegistryTest {
    /**
     * The test's own ZooKeeper client, used for writes, separate from the management server's
     * connection; it is shared by both tests.
     */
    private static CuratorFramework zk;

    @BeforeClass
    public static void startInZkMode() throws Exception {
        TestingServer server = new TestingServer();
        // The connect string is set before the server starts, so the server uses this
        // TestingServer.
        System.setProperty("zookeeper.push", server.getConnectString());
        TestSupport.startMgmt("--server.port=8090", "--server.ip=127.0.0.1", "--push.server.registry=zk");
        zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        zk.start();
    }

    static Map<String, String> httpPorts() throws Exception {
        Map<String, String> httpPorts = new HashMap<String, String>();
        for (Map<String, String> pushServer : LoadBalanceManager.takePushServerListWithZK()) {
            httpPorts.put(pushServer.get("host") + ":" + pushServer.get("mqttPort"), pushServer.get("httpPort"));
        }
        return httpPorts;
    }

    @Test
    public void listFollowsServerNodes() throws Exception {
        // The first create also makes /Server; the node data is the HTTP port as bytes.
        zk.create().creatingParentsIfNeeded().forPath("/Server/127.0.0.1:1883", "8081".getBytes());
        zk.create().forPath("/Server/127.0.0.1:1884", "8082".getBytes());
        TestSupport.await("两个推送服务加入", () -> httpPorts().size() == 2);
        InetSocketAddress second = new InetSocketAddress("127.0.0.1", 1884);
        // Joining through ZooKeeper also adds the address to detection.
        assertTrue(ServerDetectManager.takeDetectAddresses().contains(second));

        // 同一主机上另一个推送服务的 http 端口变了：只更新它自己
        zk.setData().forPath("/Server/127.0.0.1:1884", "8093".getBytes());
        TestSupport.await("http 端口更新", () -> "8093".equals(httpPorts().get("127.0.0.1:1884")));
        assertEquals("8081", httpPorts().get("127.0.0.1:1883"));
        // An update must not add a second entry for the same node.
        assertEquals(2, httpPorts().size());

        zk.delete().forPath("/Server/127.0.0.1:1884");
        TestSupport.await("节点删除后离开列表", () -> httpPorts().size() == 1);
        assertEquals("8081", httpPorts().get("127.0.0.1:1883"));
        // Deleting the node also removes the address from detection, not just from the list.
        assertFalse(ServerDetectManager.takeDetectAddresses().contains(second));
    }

    @Test
    public void mappingsInZooKeeper() throws Exception {
        // Each mapping pairs an internal host with an external one, and the change reaches
        // getServerMapping only after it is seen in ZooKeeper.
        LoadBalanceManager.registerPushServerRouter("192.168.0.5", "203.0.113.5");
        LoadBalanceManager.registerPushServerRouter("192.168.0.6", "203.0.113.6");
        TestSupport.await("映射出现", () -> LoadBalanceManager.getServerMapping().size() == 2);
        // IpUtil.takeInternetIp resolves through the same mappings.
        assertEquals("203.0.113.5", IpUtil.takeInternetIp("192.168.0.5"));

        // Registering the same internal host again replaces its external host rather than adding
        // an entry.
        LoadBalanceManager.registerPushServerRouter("192.168.0.5", "203.0.113.7");
        TestSupport.await("映射更新", () -> "203.0.113.7".equals(LoadBalanceManager.getServerMapping().get("192.168.0.5")));

        // Unregistering takes both hosts of the pair.
        LoadBalanceManager.unregisterPushServerRouter("192.168.0.5", "203.0.113.7");
        TestSupport.await("映射注销", () -> !LoadBalanceManager.getServerMapping().containsKey("192.168.0.5"));
        LoadBalanceManager.resetServerMapping();
        TestSupport.await("映射清空", () -> LoadBalanceManager.getServerMapping().isEmpty());
    }
}
