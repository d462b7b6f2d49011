/*
 * Feeds PushServerTreeWatcher with Curator TreeCache events from an in-process ZooKeeper and
 * checks the push server list that results. Leaf nodes named host:port, whose data holds the HTTP
 * port, are listed. A data change updates only that entry, and a deletion removes it. Nodes that
 * have children, and names that are not host:port, are skipped.
 */
package com.ai.ipu.push.mgmt.event.watcher;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.push.mgmt.TestSupport;
import com.ai.ipu.push.mgmt.util.ServerProperties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

public class PushServerTreeWatcherTest {

    @Test
    public void treeEventsKeepListAndIgnoreOtherNodes() throws Exception {
        // Registry mode zk makes the list readable through takePushServerListWithZK, which
        // ZkRegistryTest.httpPorts wraps.
        ServerProperties.setServerProperties(new String[] { "--server.port=8090", "--server.ip=127.0.0.1", "--push.server.registry=zk" });
        TestingServer server = new TestingServer();
        CuratorFramework zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        zk.start();
        // creatingParentsIfNeeded also creates /Server; the node data is the HTTP port as bytes.
        zk.create().creatingParentsIfNeeded().forPath("/Server/127.0.0.1:1883", "8081".getBytes());
        zk.create().forPath("/Server/127.0.0.1:1885", "8085".getBytes());
        // 有子节点的节点、不是 host:port 的节点都忽略
        zk.create().creatingParentsIfNeeded().forPath("/Server/group/127.0.0.1:1886", "8086".getBytes());
        zk.create().forPath("/Server/notAServer", "8087".getBytes());

        final PushServerTreeWatcher watcher = new PushServerTreeWatcher();
        TreeCache cache = TreeCache.newBuilder(zk, "/Server").build();
        // Routes each TreeCache event type to the matching watcher method; other types, such as
        // INITIALIZED, fall through to default and are ignored.
        cache.getListenable().addListener((client, event) -> {
            switch (event.getType()) {
            case NODE_ADDED:
                watcher.addListener(event);
                break;
            case NODE_UPDATED:
                watcher.changeListener(event);
                break;
            case NODE_REMOVED:
                watcher.removeListener(event);
                break;
            default:
            }
        });
        cache.start();
        // Three entries are expected: 1883, 1885 and the nested leaf 1886. /Server and
        // /Server/group have children, and notAServer is not host:port.
        TestSupport.await("叶子节点加入", () -> ZkRegistryTest.httpPorts().size() == 3);
        // The nested leaf is keyed by the host:port of its own name, not by its full path.
        assertEquals("8086", ZkRegistryTest.httpPorts().get("127.0.0.1:1886"));

        zk.setData().forPath("/Server/127.0.0.1:1885", "8095".getBytes());
        TestSupport.await("http 端口更新", () -> "8095".equals(ZkRegistryTest.httpPorts().get("127.0.0.1:1885")));
        // 1883 shares a host with 1885 but keeps its own port of 8081.
        assertEquals("8081", ZkRegistryTest.httpPorts().get("127.0.0.1:1883"));

        zk.delete().forPath("/Server/127.0.0.1:1885");
        TestSupport.await("节点删除后离开列表", () -> ZkRegistryTest.httpPorts().size() == 2);
        assertEquals("8081", ZkRegistryTest.httpPorts().get("127.0.0.1:1883"));
    }
}
