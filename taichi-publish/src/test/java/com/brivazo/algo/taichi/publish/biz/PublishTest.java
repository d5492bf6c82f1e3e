/*
 * Starts an in-process ZooKeeper and launches SubscriberMain in a child JVM with role server. The
 * PublishAdmin singleton in this JVM then publishes and deletes contents. A daemon reader thread
 * copies the child's lines that start with EVENT or READY into one shared queue. start waits on
 * that queue for READY, and nextEvent drains it in arrival order. Because every test reads from
 * the same queue, each test must consume exactly the events its own publishes and deletes cause,
 * or a later assertion reads a stale event.
 */
package com.brivazo.algo.taichi.publish.biz;

import com.alibaba.fastjson.JSON;
import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.ContentChangedEvent;
import com.brivazo.algo.taichi.publish.domain.EventType;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;
import com.brivazo.algo.taichi.publish.store.ZkPubStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Publish/subscribe as the admin and a server use it: PublishAdmin in this JVM (role admin), a
 * PublishSub in a second JVM (SubscriberMain, role server), both on a real ZooKeeper
 * (curator-test TestingServer) and the cluster plugin from META-INF/taichi.
 */
class PublishTest {

    private static final String TYPE = "scene";
    /**
     * An event uri is this prefix plus the key, e.g. ".../lastest/s1" for key s1.
     */
    private static final String ONLINE_LATEST = "/business/algo/taichi/common-publish/online/scene/lastest/";

    private static TestingServer zk;
    private static Process subscriber;
    /**
     * The queue is unbounded, so the reader thread never blocks while adding.
     */
    private static final BlockingQueue<String> subscriberLines = new LinkedBlockingQueue<>();
    private static PublishAdmin admin;

    @BeforeAll
    static void start() throws Exception {
        zk = new TestingServer(true);
        // This is set before PublishAdmin is created, so the store and TestClusterConfigProvider
        // in this JVM both reach the test server.
        System.setProperty("TAICHI_ZK_HOSTS", zk.getConnectString());

        // redirectErrorStream merges stderr into stdout, so the single reader drains both streams
        // and the child cannot stall on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-DTAICHI_ZK_HOSTS=" + zk.getConnectString(), "-DTAICHI_CLUSTER_NODE_ROLES=server",
                SubscriberMain.class.getName(), TYPE).redirectErrorStream(true);
        // Inherited environment variables with these names are removed, so only the -D properties
        // above configure the child.
        builder.environment().remove("TAICHI_ZK_HOSTS");
        builder.environment().remove("TAICHI_CLUSTER_NODE_ROLES");
        subscriber = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(subscriber.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("EVENT ") || line.startsWith("READY ")) {
                        subscriberLines.add(line);
                    }
                }
            } catch (Exception ignore) {
            }
        });
        // As a daemon, the reader cannot keep the test JVM alive; it ends when the child's output
        // closes.
        reader.setDaemon(true);
        reader.start();

        admin = PublishAdmin.getInstance();
        // The READY line carries the child's local node id, and the child may take up to 60 s to
        // print it.
        String ready = subscriberLines.poll(60, TimeUnit.SECONDS);
        assertNotNull(ready, "subscriber did not start");
        String subscriberId = ready.substring("READY ".length());
        long deadline = System.currentTimeMillis() + 15000;
        // The test polls every 20 ms, for up to 15 s, until the admin's cluster view holds the
        // subscriber. Without this wait, the first publish could find no target node.
        while (admin.getCluster().getNodeInfo(subscriberId) == null) {
            assertTrue(System.currentTimeMillis() < deadline, "subscriber never joined");
            Thread.sleep(20);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing stdin ends the child's read loop, so it closes its clusters and exits; it is
        // destroyed only if that takes over 10 s.
        subscriber.getOutputStream().close();
        if (!subscriber.waitFor(10, TimeUnit.SECONDS)) {
            subscriber.destroy();
        }
        // This JVM's cluster connections are closed before ZooKeeper stops.
        Endpoint.getIClusterManager().closeAllCluster();
        zk.close();
    }

    private static Content content(String key, String body) {
        Header header = new Header();
        header.setTypeName(TYPE);
        header.setKeys(new String[]{key});
        return new Content().setHeader(header).setBody(body);
    }

    private static ContentChangedEvent nextEvent() throws InterruptedException {
        // Each event gets a 10 s wait; null means the subscriber saw nothing.
        String line = subscriberLines.poll(10, TimeUnit.SECONDS);
        assertNotNull(line, "the subscriber got no event");
        return JSON.parseObject(line.substring("EVENT ".length()), ContentChangedEvent.class);
    }

    @Test
    void publishStoresNotifiesAndRepublishReplacesTheLatest() throws Exception {
        Content first = content("s1", "{\"name\":\"s1\",\"v\":1}");
        // The role set {"server"} matches the child's role; 5000 is the wait for node answers, and
        // "online" picks the tree.
        PubResult result = admin.publish(Set.of("server"), first, 5000, "online");
        assertTrue(result.isSuccess(), result.getErrorMsg());

        ContentChangedEvent event = nextEvent();
        assertEquals(EventType.MODIFIED, event.getEventType());
        assertEquals(TYPE, event.getTypeName());
        assertEquals("s1", event.getKey());
        assertEquals(ONLINE_LATEST + "s1", event.getUri());
        assertEquals(first.getBody(), event.getContent());
        // After one publish, get and getLatest both give the first body.
        assertEquals(first.getBody(), admin.get(first.getHeader()));
        assertEquals(first.getBody(), admin.getLatest(first.getHeader()));

        // the admin makes a new Header for each publish: the new body becomes the latest
        Content second = content("s1", "{\"name\":\"s1\",\"v\":2}");
        assertTrue(admin.publish(Set.of("server"), second, 5000, "online").isSuccess());
        assertEquals(second.getBody(), nextEvent().getContent());
        // A fresh PublishSub reads the latest from the store, not from its listener.
        assertEquals(second.getBody(), new PublishSub().getContents("online", TYPE).get("s1"));
        // The history for s1 keeps both versions, hence 2 entries.
        assertEquals(2, ZkPubStore.getZkPubStore().list(
                "/business/algo/taichi/common-publish/online/scene/history/s1").size());
        // The first header still resolves to the first body, although the latest is now the
        // second.
        assertEquals(first.getBody(), admin.get(first.getHeader()));

        // The delete removes the latest for s1, and the subscriber receives DELETED.
        PubResult deleted = admin.delete(Set.of("server"), second.getHeader(), 5000, "online");
        assertTrue(deleted.isSuccess(), deleted.getErrorMsg());
        ContentChangedEvent deletedEvent = nextEvent();
        assertEquals(EventType.DELETED, deletedEvent.getEventType());
        assertEquals("s1", deletedEvent.getKey());
        assertFalse(new PublishSub().getContents("online", TYPE).containsKey("s1"));
    }

    @Test
    void publishFailsWithoutTargetNodesOrWhenTheListenerRefusesAndPreIsKeptApart() throws Exception {
        // No node has role "pre-server", so the publish fails with this message and no event
        // enters the queue.
        PubResult noNodes = admin.publish(Set.of("pre-server"), content("s2", "{}"), 3000, "pre");
        assertFalse(noNodes.isSuccess());
        assertEquals("can't find any target service nodes", noNodes.getErrorMsg());

        // The body holds "reject", so the listener answers failure with "rejected s3". The event
        // is still delivered, and it is taken at the next line before the next publish.
        PubResult refused = admin.publish(Set.of("server"), content("s3", "{\"reject\":true}"), 5000, "online");
        assertEquals("s3", nextEvent().getKey());
        assertFalse(refused.isSuccess());
        assertEquals("rejected s3", refused.getErrorMsg());

        // "pre" publishes go to their own tree
        assertTrue(admin.publish(Set.of("server"), content("s4", "pre body"), 5000, "pre").isSuccess());
        assertEquals("/business/algo/taichi/common-publish/pre/scene/lastest/s4", nextEvent().getUri());
        assertEquals("pre body", new PublishSub().getContents("pre", TYPE).get("s4"));
        assertFalse(new PublishSub().getContents("online", TYPE).containsKey("s4"));

        // deleting from "pre" removes the pre latest and keeps the online one
        assertTrue(admin.publish(Set.of("server"), content("s4", "online body"), 5000, "online").isSuccess());
        // Consumes the online publish's event, so the delete's event is the next one in the queue.
        nextEvent();
        // Delete needs only the header; the empty body is not used.
        assertTrue(admin.delete(Set.of("server"), content("s4", "").getHeader(), 5000, "pre").isSuccess());
        assertEquals(EventType.DELETED, nextEvent().getEventType());
        assertFalse(new PublishSub().getContents("pre", TYPE).containsKey("s4"));
        assertEquals("online body", new PublishSub().getContents("online", TYPE).get("s4"));
    }
}
