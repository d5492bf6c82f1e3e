/*
 * Runs the node, children and tree ZooKeeper clients against a ZooKeeper server started once in
 * this JVM for the whole class. Before any test runs, the server's connect string is placed in the
 * TAICHI_ZK_HOSTS system property, and the no-argument ZooKeeperManager factories are called only
 * after that. Each test works under its own path or namespace, so nodes left by one test do not
 * disturb another. The listener tests record events in CopyOnWriteArrayLists and wait in
 * blockUntilUpdated, and each checkBlock returns true for as long as the expected event is still
 * missing.
 */
package com.brivazo.algo.taichi.zookeeper;

import com.brivazo.algo.taichi.zookeeper.base.RetryZookeeperFactory;
import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperChildrenClient;
import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperNodeClient;
import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperTreeClient;
import com.brivazo.algo.taichi.zookeeper.listener.ChildrenListener;
import com.brivazo.algo.taichi.zookeeper.listener.NodeListener;
import com.brivazo.algo.taichi.zookeeper.listener.TreeListener;
import com.brivazo.algo.taichi.zookeeper.utils.ZkHostsUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ZooKeeper clients against a real ZooKeeper (curator-test TestingServer in this JVM).
 */
class ZooKeeperClientsTest {

    /**
     * The one server shared by every test, started in startZk and closed in stopZk.
     */
    private static TestingServer zk;

    @BeforeAll
    static void startZk() throws Exception {
        // Passing true starts the server at once, so getConnectString on the next line already
        // returns a usable address.
        zk = new TestingServer(true);
        // as a program does: the hosts come from TAICHI_ZK_HOSTS
        System.setProperty("TAICHI_ZK_HOSTS", zk.getConnectString());
    }

    @AfterAll
    static void stopZk() throws Exception {
        zk.close();
    }

    @Test
    void createSetGetListDeleteAndListenersSeeChanges() {
        ZooKeeperNodeClient nodeClient = ZooKeeperManager.initNodeClient();
        ZooKeeperChildrenClient childrenClient = ZooKeeperManager.initChildrenClient();
        ZooKeeperTreeClient treeClient = ZooKeeperManager.initTreeClient();
        assertNotNull(nodeClient);

        // create, set, get, list, delete
        assertTrue(nodeClient.create("/it/crud/a"));
        assertTrue(nodeClient.setData("/it/crud/a", "v1"));
        assertTrue(nodeClient.setData("/it/crud/b", "v2")); // a missing node is created
        assertEquals("v1", nodeClient.getDataString("/it/crud/a"));
        assertEquals("v2", childrenClient.getDataString("/it/crud/b"));
        // ZooKeeper does not promise an order for children, so the names are sorted before they
        // are compared.
        assertEquals(List.of("a", "b"), treeClient.getChildrenPath("/it/crud").stream().sorted().toList());
        assertTrue(nodeClient.delete("/it/crud/a"));
        assertFalse(nodeClient.checkExists("/it/crud/a"));
        // With a deleted, only b is left, and the result holds bare child names rather than full
        // paths.
        assertEquals(List.of("b"), nodeClient.getChildrenPath("/it/crud"));

        // a node listener sees the node's new data
        List<String> nodeSeen = new CopyOnWriteArrayList<>();
        NodeListener nodeListener = new NodeListener() {
            protected void changed(ChildData data) {
                // A null ChildData is recorded as null rather than skipped, so the list still
                // shows that the event happened.
                nodeSeen.add(data == null ? null : new String(data.getData()));
            }

            protected boolean checkBlock() {
                // Waiting stops once "n1" has been recorded, which is the data written just below.
                return !nodeSeen.contains("n1");
            }
        };
        assertTrue(nodeClient.addNodeListener("/it/node", nodeListener));
        nodeClient.setData("/it/node", "n1");
        // A true result means the awaited data arrived within the 10000 wait limit.
        assertTrue(nodeListener.blockUntilUpdated(10000));

        // a children listener sees an added child with its data
        List<String> childSeen = new CopyOnWriteArrayList<>();
        ChildrenListener childrenListener = new ChildrenListener() {
            protected void changeEvent(CuratorFramework client, PathChildrenCacheEvent event) {
                // Entries look like "CHILD_ADDED /it/children/c1 c1", with the event type, the
                // child path and its data.
                childSeen.add(event.getType() + " " + event.getData().getPath() + " " + new String(event.getData().getData()));
            }

            protected boolean checkBlock() {
                // The match is on the path and data suffix only, so an event of any type carrying
                // that child and data ends the wait.
                return childSeen.stream().noneMatch(s -> s.endsWith(" /it/children/c1 c1"));
            }
        };
        // The parent exists before the listener is added, and the child is written only
        // afterwards, so the listener must see it as a change.
        nodeClient.create("/it/children");
        assertTrue(childrenClient.addChildrenListener("/it/children", childrenListener));
        childrenClient.setData("/it/children/c1", "c1");
        // The message argument prints what was seen if the wait times out.
        assertTrue(childrenListener.blockUntilUpdated(10000), childSeen.toString());

        // a tree listener sees a change deep below its path
        List<String> treeSeen = new CopyOnWriteArrayList<>();
        TreeListener treeListener = new TreeListener() {
            protected void changeEvent(CuratorFramework client, TreeCacheEvent event) {
                treeSeen.add(event.getType() + " " + event.getData().getPath());
            }

            protected boolean checkBlock() {
                // Creating /it/tree/x/y also adds /it/tree/x, but the wait is only for the deeper
                // node.
                return !treeSeen.contains("NODE_ADDED /it/tree/x/y");
            }
        };
        assertTrue(treeClient.addTreeListener("/it/tree", treeListener));
        // The count follows the path's listeners, going from 1 after adding to 0 after
        // removeTreeListener.
        assertEquals(1, treeClient.getListenerCount("/it/tree"));
        treeClient.create("/it/tree/x/y");
        assertTrue(treeListener.blockUntilUpdated(10000), treeSeen.toString());
        assertTrue(treeClient.removeTreeListener(treeListener));
        assertEquals(0, treeClient.getListenerCount("/it/tree"));
    }

    @Test
    void aTreeListenerSeesTheNodesThatWereThereBeforeIt() {
        ZooKeeperTreeClient treeClient = ZooKeeperManager.initTreeClient();
        for (int i = 0; i < 10; i++) {
            // Ten nodes, n0 to n9, exist before any listener is attached.
            treeClient.setData("/it/before/n" + i, "v" + i);
        }
        List<String> seen = new CopyOnWriteArrayList<>();
        TreeListener slowListener = new TreeListener() {
            // Delaying setPath by 300 gives the cache time to send its first events before the
            // path is set, and the test passes only if those events still reach changeEvent.
            public void setPath(String path) {
                try {
                    Thread.sleep(300); // the cache would have sent its first events by now
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                super.setPath(path);
            }

            protected void changeEvent(CuratorFramework client, TreeCacheEvent event) {
                seen.add(event.getData().getPath());
            }

            protected boolean checkBlock() {
                // 11 is the /it/before node itself plus its ten children n0 to n9.
                return seen.size() < 11;
            }
        };
        assertTrue(treeClient.addTreeListener("/it/before", slowListener));
        assertTrue(slowListener.blockUntilUpdated(10000), seen.toString());
    }

    @Test
    void failuresAreReportedAsFalseOrNull() {
        // This client takes an explicit connect string instead of the system property.
        ZooKeeperNodeClient client = ZooKeeperManager.initNodeClient(zk.getConnectString());
        assertTrue(client.create("/it/fail/p/c"));
        assertFalse(client.create("/it/fail/p/c"));     // already there
        assertFalse(client.delete("/it/fail/p"));       // has a child
        assertFalse(client.delete("/it/fail/none"));
        // A missing node yields null rather than an exception.
        assertNull(client.getDataBytes("/it/fail/none"));
        assertNull(client.getChildrenPath("/it/fail/none"));
        // hosts are sorted into one connect string, so both orders share one connection
        assertEquals("a:1,b:1", ZkHostsUtil.sortHosts("b:1; a:1"));
        // An empty hosts string gives no client at all.
        assertNull(ZooKeeperManager.initNodeClient(""));
        // a connect string that cannot make a handle fails with its own cause
        assertThrows(IllegalArgumentException.class,
                () -> new RetryZookeeperFactory(1, 2).newZooKeeper("127.0.0.1:1/bad/", 1000, null, false));
    }

    @Test
    void aNamespaceIsKeptForTheSameHostsAndAClosedConnectionIsBuiltAgain() {
        ZooKeeperNodeClient root = ZooKeeperManager.initNodeClient(zk.getConnectString());
        // The it-ns namespace prefixes every path, so /a written here is /it-ns/a to the root
        // client.
        assertTrue(ZooKeeperManager.initNodeClient(zk.getConnectString(), "it-ns").create("/a"));
        assertTrue(root.checkExists("/it-ns/a"));

        // Closing the framework for these hosts and this namespace means the next init must hand
        // back a working client, not the closed one.
        CuratorManager.initCuratorFramework(zk.getConnectString(), "it-ns").close();
        ZooKeeperNodeClient again = ZooKeeperManager.initNodeClient(zk.getConnectString(), "it-ns");
        assertNotNull(again);
        assertTrue(again.checkExists("/a"));
    }
}
