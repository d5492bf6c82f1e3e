/*
 * Tests the A/B plugin end to end against a ZooKeeper test server. Scene, region and experiment
 * JSON is written under ROOT before the plugin is loaded, so its first load reads that tree. Each
 * test asks getAbTestExperiment through ask and compares the "solution" field of the returned
 * config. The server and the plugin are static and shared by all tests, so nodes added later are
 * also seen by the other tests. Some tests add, change or delete nodes and then poll until the
 * plugin's answer follows. bucket recomputes the hash bucket of a uuid so the expected experiment
 * can be predicted.
 */
package com.brivazo.algo.taichi.abtest.core;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.AbTestService;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestExperiment;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.abtest.core.store.AbTestZkPathBuilder;
import com.brivazo.algo.taichi.abtest.core.store.ZkStoreUtil;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The A/B plugin over a real ZooKeeper, fed the way the admin publishes: scenes, regions and
 * experiments under the pre root of group "houputest" (AbTestSystemConfigProviderTest).
 */
@Timeout(60)
class AbTestSystemTest {

    /**
     * Every publish, write and delete below is relative to this root path built for group
     * "houputest".
     */
    private static final String ROOT = new AbTestZkPathBuilder("houputest", false).getRootPath();

    private static TestingServer zk;
    private static AbTestService abTest;

    @BeforeAll
    static void publishAndLoad() throws Exception {
        // The property must be set before the plugin is loaded, so that the plugin connects to
        // this test server.
        zk = new TestingServer(true);
        System.setProperty("TAICHI_ZK_HOSTS", zk.getConnectString());

        // feed: hash split over 100 buckets by default, uuid split on the 2nd character for tag "vip"
        publish("/feed", scene("feed"));
        // Empty rule, segmentationType 0 (hash) over 100 buckets and isDefault 1 make this the
        // scene's default region.
        publish("/feed/feed_defRegion", region("feed_defRegion", "", 0, "{\"hashTotalBucket\":100}", 1));
        publish("/feed/feed_defRegion/feed_defRegion_default", experiment(1, "feed_defRegion_default", "", "base", 1));
        // Buckets 2 through 50 get solution "a"; a uuid in any other bucket falls back to the
        // default experiment "base".
        publish("/feed/feed_defRegion/halfA", experiment(2, "halfA", "(1,50]", "a", 0));
        publish("/feed/vip", region("vip", "vip", 1, "{\"uuidShuntPosition\":2}", 0));
        publish("/feed/vip/vip_default", experiment(3, "vip_default", "", "vipBase", 1));
        // With uuidShuntPosition 2, a uuid whose second character is a, b or c gets vipX. For
        // example, "xb-123" gets vipX and "bx-123" gets vipBase.
        publish("/feed/vip/vipX", experiment(4, "vipX", "a,b,c", "vipX", 0));
        // live: only a default experiment at first
        publish("/live", scene("live"));
        publish("/live/live_defRegion", region("live_defRegion", "", 0, "{\"hashTotalBucket\":10}", 1));
        publish("/live/live_defRegion/live_defRegion_default", experiment(5, "live_defRegion_default", "", "liveBase", 1));

        // Loaded only after the feed and live trees are written, so the plugin's initial load
        // includes them.
        abTest = PluginLoader.getPluginLoader(AbTestService.class).getPlugin();
    }

    @AfterAll
    static void stop() throws Exception {
        zk.close();
    }

    @Test
    void picksTheExperimentByHashBucketUuidCharacterAndRegionTag() {
        // the rule "(1,50]" holds buckets 2..50: try users until each edge bucket has been asked
        Set<Integer> edges = new HashSet<>(Arrays.asList(1, 2, 50, 51));
        // The loop stops once all four edge buckets have been tried, or after 10,000 users.
        // Buckets 1, 2, 50 and 51 sit on both sides of the bounds of "(1,50]".
        for (int i = 0; !edges.isEmpty() && i < 10_000; i++) {
            String uuid = "user-" + i;
            int bucket = bucket("feed" + uuid, 100);
            // The first 20 users are always checked. After that, edges.remove is true only the
            // first time an edge bucket turns up, so each edge is asserted once; for example,
            // bucket 51 expects "base" and bucket 2 expects "a".
            if (i < 20 || edges.remove(bucket)) {
                String expected = bucket > 1 && bucket <= 50 ? "a" : "base";
                assertEquals(expected, solution(ask("feed", "", uuid)), uuid + " in bucket " + bucket);
                // A tag that matches no region must give the same answer as the default region.
                assertEquals(expected, solution(ask("feed", "no-such-tag", uuid)), uuid);
            }
        }
        assertTrue(edges.isEmpty());

        assertEquals("vipX", solution(ask("feed", "vip", "xb-123")));
        assertEquals("vipBase", solution(ask("feed", "vip", "bx-123")));
        // "b" has no second character, so it gets the region's default experiment.
        assertEquals("vipBase", solution(ask("feed", "vip", "b")));

        RuntimeException unknown = assertThrows(RuntimeException.class, () -> ask("nope", "", "u"));
        assertEquals("scene(nope) is not exist", unknown.getMessage());
        // An empty scene name throws IllegalArgumentException, unlike an unknown one.
        assertThrows(IllegalArgumentException.class, () -> ask("", "", "u"));
    }

    @Test
    void followsExperimentsAddedChangedAndRemovedInZooKeeper() throws Exception {
        assertEquals("liveBase", solution(ask("live", "", "u1")));

        String path = "/live/live_defRegion/everyone";
        // The rule [1,10] covers all 10 buckets of live, so u1 gets v1 in place of the default.
        publish(path, experiment(6, "everyone", "[1,10]", "v1", 0));
        awaitSolution("v1");
        publish(path, experiment(6, "everyone", "[1,10]", "v2", 0));
        awaitSolution("v2");
        // Once the node is deleted, the region has only its default experiment again.
        ZkStoreUtil.getZkStoreUtil().delete(ROOT + path);
        awaitSolution("liveBase");

        // a scene published while running is loaded with its region and experiment
        publish("/news", scene("news"));
        publish("/news/news_defRegion", region("news_defRegion", "", 0, "{\"hashTotalBucket\":10}", 1));
        publish("/news/news_defRegion/news_defRegion_default", experiment(7, "news_defRegion_default", "", "newsBase", 1));
        // ask throws until the new scene and its region are loaded, so the loop swallows those
        // exceptions and retries every 50 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if ("newsBase".equals(solution(ask("news", "", "u1")))) {
                    break;
                }
            } catch (RuntimeException notYet) {
                // scene or its region not loaded yet
            }
            Thread.sleep(50);
        }
        assertEquals("newsBase", solution(ask("news", "", "u1")));
    }

    @Test
    void initStopsWaitingForARegionWhoseDataFailsToParse() {
        publish("/broken", scene("broken"));
        publish("/broken/broken_defRegion", region("broken_defRegion", "", 0, "{\"hashTotalBucket\":10}", 1));
        publish("/broken/broken_defRegion/broken_defRegion_default", experiment(8, "broken_defRegion_default", "", "brokenBase", 1));
        // a region whose isDefault is not a number is logged and never loaded
        ZkStoreUtil.getZkStoreUtil().write(ROOT + "/broken/vip", "{\"name\":\"vip\",\"regionRule\":\"vip\",\"isDefault\":\"no\"}");

        // A fresh AbTestSystem waits for every region under ROOT; the broken region never loads,
        // so waitInitFinish must end with TimeoutException rather than block.
        assertThrows(TimeoutException.class, () -> new AbTestSystem().waitInitFinish(ROOT));
    }

    private static void awaitSolution(String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The loop polls for up to 10 s; on timeout, the assertion below reports the last answer.
        while (!expected.equals(solution(ask("live", "", "u1"))) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(expected, solution(ask("live", "", "u1")));
    }

    private static AbTestExperiment ask(String scene, String regionTag, String uuid) {
        AbTestParam param = new AbTestParam();
        param.setScene(scene);
        param.setRegionTag(regionTag);
        param.setUuid(uuid);
        return abTest.getAbTestExperiment(param);
    }

    private static String solution(AbTestExperiment experiment) {
        return JSONObject.parseObject(experiment.getConfig()).getString("solution");
    }

    /** The md5 of scene+uuid, hashed as a polynomial (seed 7, factor 31), into 1..total. */
    private static int bucket(String text, int total) {
        // The hash starts at 7 and becomes hash*31 + char for each hex character of the md5.
        // BigInteger keeps this from overflowing, and the mod then maps it to 1..total; a
        // remainder of 49 with total 100 gives bucket 50.
        BigInteger hash = BigInteger.valueOf(7);
        for (char c : DigestUtils.md5Hex(text).toCharArray()) {
            hash = hash.multiply(BigInteger.valueOf(31)).add(BigInteger.valueOf(c));
        }
        return 1 + hash.mod(BigInteger.valueOf(total)).intValue();
    }

    private static void publish(String relativePath, JSONObject body) {
        ZkStoreUtil.getZkStoreUtil().write(ROOT + relativePath, body.toJSONString());
    }

    private static JSONObject scene(String name) {
        JSONObject scene = new JSONObject();
        scene.put("name", name);
        scene.put("groupName", "houputest");
        scene.put("desc", "scene " + name);
        scene.put("status", "pre");
        return scene;
    }

    private static JSONObject region(String name, String rule, int segmentationType, String segmentationConfig,
                                     int isDefault) {
        JSONObject region = new JSONObject();
        region.put("name", name);
        region.put("regionRule", rule);
        region.put("segmentationType", segmentationType);
        // The region is published with segmentationConfig as a JSON object, not as text.
        region.put("segmentationConfig", JSONObject.parseObject(segmentationConfig));
        region.put("isDefault", isDefault);
        return region;
    }

    private static JSONObject experiment(long id, String name, String rule, String solution, int isDefault) {
        JSONObject experiment = new JSONObject();
        experiment.put("id", id);
        experiment.put("name", name);
        experiment.put("segmentationRule", rule);
        // config stays JSON text, which solution() parses back to read "solution".
        experiment.put("config", "{\"solution\":\"" + solution + "\"}");
        experiment.put("isDefault", isDefault);
        return experiment;
    }
}
