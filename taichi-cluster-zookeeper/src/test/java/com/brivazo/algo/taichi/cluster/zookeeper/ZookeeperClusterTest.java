/*
 * Starts an in-process ZooKeeper, publishes its connect string as the TAICHI_ZK_HOSTS system
 * property and only then loads two IClusterManager plugin instances, which read that property
 * through TestClusterConfigProvider. Each instance joins "taichi-cluster" as its own node: admin
 * with role "admin", server with role "server" and attribute dc=a. Server registers three
 * handlers: "echo" answers, "slow" sleeps 1.5 seconds, "broken" throws. The tests check the member
 * list, a notice routed by role, the failed responses for a timeout, an unknown tag and a throwing
 * handler, and that server rejoins and answers after its session ends. All tests share these two
 * members.
 */
package com.brivazo.algo.taichi.cluster.zookeeper;

import com.brivazo.algo.taichi.cluster.api.IClusterManager;
import com.brivazo.algo.taichi.cluster.api.domain.Cluster;
import com.brivazo.algo.taichi.cluster.api.domain.ClusterConfig;
import com.brivazo.algo.taichi.cluster.api.domain.NodeInfo;
import com.brivazo.algo.taichi.cluster.api.domain.NodeListener;
import com.brivazo.algo.taichi.cluster.api.domain.NodeSelectors;
import com.brivazo.algo.taichi.cluster.api.domain.NoticeResponse;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two members of "taichi-cluster" in one JVM: each IClusterManager plugin instance (the singleton
 * and a non-singleton one, both from META-INF/taichi) has its own ZooKeeper session, so each joins
 * as its own node. ZooKeeper is curator-test's TestingServer.
 */
class ZookeeperClusterTest {

    private static TestingServer zk;
    private static IClusterManager adminManager;
    private static IClusterManager serverManager;
    private static Cluster admin;
    private static Cluster server;

    @BeforeAll
    static void joinCluster() throws Exception {
        zk = new TestingServer(true);
        // Must come before either manager is loaded, since their config is read from this
        // property.
        System.setProperty("TAICHI_ZK_HOSTS", zk.getConnectString());
        adminManager = PluginLoader.getPluginLoader(IClusterManager.class).getPlugin();
        // A second, separate instance, so the server member gets a session apart from admin's.
        serverManager = PluginLoader.getPluginLoader(IClusterManager.class).getNonSingletonPlugin();
        // a worker count out of 1..8 is clamped (to 1), as ClusterConfig.realWorkerNum says
        ClusterConfig oneWorker = ClusterConfig.builder().workerNum(-1).build();
        // Admin passes no attributes.
        admin = adminManager.joinOrCreateCluster("taichi-cluster", oneWorker, Set.of("admin"), null);
        server = serverManager.joinOrCreateCluster("taichi-cluster", ClusterConfig.defaultConfig(), Set.of("server"), Map.of("dc", "a"));
        // The sender's roles come out in set form, so a notice from admin reads "from [admin]".
        server.registerNoticeHandler("echo", (from, request) -> "echo " + request.getContent() + " from " + from.getRoles());
        server.registerNoticeHandler("slow", (from, request) -> {
            // Sleeps longer than the 300 ms timeout used in the timeout test.
            Thread.sleep(1500);
            return "late";
        });
        server.registerNoticeHandler("broken", (from, request) -> {
            throw new IllegalStateException("cannot apply " + request.getContent());
        });
        // Joining is not visible at once; both members must see two nodes before any test runs.
        waitFor(() -> admin.getAllNodeInfo().size() == 2 && server.getAllNodeInfo().size() == 2);
    }

    @AfterAll
    static void leave() throws Exception {
        adminManager.closeAllCluster();
        serverManager.closeAllCluster();
        zk.close();
    }

    @Test
    void membersAreListedWithRolesAndANoticeToARoleIsAnswered() throws Exception {
        assertTrue(admin.isActive());
        assertTrue(adminManager.isClusterExists("taichi-cluster"));
        Map<String, Set<String>> roles = admin.getAllNodeInfo().stream()
                .collect(Collectors.toMap(NodeInfo::getId, NodeInfo::getRoles));
        assertEquals(Set.of("admin"), roles.get(admin.getLocalNodeId()));
        assertEquals(Set.of("server"), roles.get(server.getLocalNodeId()));
        assertEquals("a", admin.getNodeInfo(server.getLocalNodeId()).getAttr().get("dc"));

        // Only server has role "server", so exactly one response is expected.
        List<NoticeResponse> responses = admin.notify(NodeSelectors.roleSelector("server"), "echo", "hello", 5000)
                .get(10, TimeUnit.SECONDS);

        assertEquals(1, responses.size());
        assertTrue(responses.get(0).isSuccess(), responses.get(0).getError());
        assertEquals("echo hello from [admin]", responses.get(0).getData());
        // The request in the response names the node that sent the notice.
        assertEquals(admin.getLocalNodeId(), responses.get(0).getNoticeRequest().getTriggerNodeId());
    }

    @Test
    void noAnswerInTimeNoHandlerAndAFailingHandlerGiveFailedResponses() throws Exception {
        NodeInfo serverNode = admin.getNodeInfo(server.getLocalNodeId());

        // 300 ms is shorter than the handler's 1500 ms sleep, so the future completes with a
        // failed response whose error mentions a timeout, not with an exception.
        NoticeResponse late = admin.notify(serverNode, "slow", "x", 300).get(5, TimeUnit.SECONDS);
        assertFalse(late.isSuccess());
        assertTrue(late.getError().contains("timeout"), late.getError());

        NoticeResponse unknown = admin.notify(serverNode, "nobody", "x", 5000).get(10, TimeUnit.SECONDS);
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getError().startsWith("Cannot find any NoticeHandler for tag [nobody]"), unknown.getError());

        // The handler's exception message reaches the caller in the response's error text.
        NoticeResponse broken = admin.notify(serverNode, "broken", "v2", 5000).get(10, TimeUnit.SECONDS);
        assertFalse(broken.isSuccess());
        assertTrue(broken.getError().contains("cannot apply v2"), broken.getError());
    }

    @Test
    void aMemberWhoseSessionExpiredJoinsAgainAndIsAnswered() throws Exception {
        // Taken before the session ends; the test expects the same id to leave and then join
        // again.
        String serverId = server.getLocalNodeId();
        // The listener may be called on another thread while waitFor reads the list, so a
        // concurrent list is used.
        List<String> seen = new CopyOnWriteArrayList<>();
        admin.addNodeListener(new NodeListener() {
            public void onJoin(NodeInfo node) {
                seen.add("join " + node.getId());
            }

            public void onUpdate(NodeInfo node) {
            }

            public void onLeave(NodeInfo node) {
                seen.add("leave " + node.getId());
            }
        });

        // a second handle on the server member's session closes it in ZooKeeper, as an expiry does
        Field curator = ZookeeperCluster.class.getDeclaredField("curator");
        curator.setAccessible(true);
        ZooKeeper session = ((CuratorFramework) curator.get(server)).getZookeeperClient().getZooKeeper();
        CountDownLatch connected = new CountDownLatch(1);
        // Same session id and password, so this client attaches to the server member's session;
        // the watcher's first event releases the latch once it is connected.
        ZooKeeper twin = new ZooKeeper(zk.getConnectString(), 10000, event -> connected.countDown(),
                session.getSessionId(), session.getSessionPasswd());
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        twin.close();

        // A leave for the server id must be seen before the join.
        waitFor(() -> seen.contains("leave " + serverId));
        waitFor(() -> seen.contains("join " + serverId));
        // Node info is fetched again after the rejoin.
        NoticeResponse response = admin.notify(admin.getNodeInfo(serverId), "echo", "again", 5000).get(10, TimeUnit.SECONDS);
        assertEquals("echo again from [admin]", response.getData());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails the test once 15 seconds pass without the condition holding.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
            Thread.sleep(20);
        }
    }
}
