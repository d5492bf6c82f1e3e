/*
 * Exercises the SDK's default CacheService and CacheTool against a live Redis, checking each write
 * both through the SDK and through a separate raw Lettuce connection that sees the stored keys.
 * The raw view shows that the SDK stores each key under a "tc-" prefix, with any namespace
 * argument placed between the prefix and the key. The first test covers single, multi and hash
 * reads, with their null-for-missing results and their expiries. The second covers history lists
 * kept per user, scene and session, capped at a capacity and read newest first until an expired
 * batch.
 */
package com.brivazo.algo.taichi.sdk.component.cache;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.util.CacheTool;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SDK's default cache against the Redis of the redis.* settings (127.0.0.1:6379, standalone).
 */
class CacheServiceTest {

    /**
     * Keys are made unique per run, so records left by an earlier run never show.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    /**
     * Opened once in connect and released in close; it goes around the SDK, so assertions see the
     * real stored keys and TTLs.
     */
    private static RedisClient rawClient;
    private static StatefulRedisConnection<String, String> rawConnection;

    @BeforeAll
    static void connect() {
        rawClient = RedisClient.create("redis://127.0.0.1:6379");
        rawConnection = rawClient.connect();
    }

    @AfterAll
    static void close() {
        // The connection is closed before the client is shut down, since the client owns the
        // connection's resources.
        rawConnection.close();
        rawClient.shutdown();
    }

    /**
     * Uid, scene code and session id select which history list CacheTool uses: homeS1 and homeS2
     * below share uid and code but differ only in session.
     */
    private static TaichiContext context(long uid, String code, String session) {
        TaichiParam param = new TaichiParam();
        param.setUid(uid);
        param.setCode(code);
        param.setSessionClientId(session);
        TaichiContext context = new TaichiContext();
        context.initParam(param);
        return context;
    }

    @Test
    void keysValuesAndHashFieldsLiveUnderTheTcPrefix() {
        CacheService cache = TaichiComponents.getDefaultCacheService();
        RedisCommands<String, String> raw = rawConnection.sync();

        cache.syncSet("k-" + RUN, "v");
        assertEquals("v", cache.syncGet("k-" + RUN));
        // The raw read proves the prefix: "k-<RUN>" written through the SDK is stored as
        // "tc-k-<RUN>".
        assertEquals("v", raw.get("tc-k-" + RUN));

        cache.syncMSet(Map.of("a-" + RUN, "1", "b-" + RUN, "2"));
        Map<String, String> expected = new HashMap<>();
        expected.put("a-" + RUN, "1");
        expected.put("b-" + RUN, "2");
        // A missing key is present in the result with a null value rather than left out; a HashMap
        // is used because Map.of rejects null values.
        expected.put("none-" + RUN, null);
        assertEquals(expected, cache.syncMGet(Arrays.asList("a-" + RUN, "b-" + RUN, "none-" + RUN)));

        // The namespace goes between the prefix and the key, so "c-<RUN>" with "ns-" lands at
        // "tc-ns-c-<RUN>".
        cache.syncMSet(Map.of("c-" + RUN, "3"), "ns-");
        cache.syncMSetExpire(Map.of("d-" + RUN, "4"), 60, "ns-");
        Map<String, String> namespaced = cache.syncMGet(Arrays.asList("c-" + RUN, "d-" + RUN), "ns-");
        assertEquals(Map.of("c-" + RUN, "3", "d-" + RUN, "4"), namespaced);
        // TTL -1 means the key exists with no expiry: plain MSet sets none, while MSetExpire with
        // 60 leaves a TTL in (0, 60].
        assertEquals(-1, raw.ttl("tc-ns-c-" + RUN));
        long ttl = raw.ttl("tc-ns-d-" + RUN);
        assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);

        // The hash is written raw under the prefixed name; syncHMGet takes the unprefixed name and
        // maps the absent field f3 to null.
        raw.hset("tc-h-" + RUN, Map.of("f1", "x", "f2", "y"));
        Map<String, String> fields = new HashMap<>();
        fields.put("f1", "x");
        fields.put("f3", null);
        assertEquals(fields, cache.syncHMGet("h-" + RUN, Arrays.asList("f1", "f3")));
    }

    @Test
    void historyRecordsArePerUserScenePlusSessionNewestFirstAndEndAtAnExpiredBatch() throws Exception {
        // A fresh uid per run means every history list starts empty.
        long uid = System.nanoTime();
        TaichiContext homeS1 = context(uid, "home", "s1");
        TaichiContext homeS2 = context(uid, "home", "s2");
        TaichiContext searchS1 = context(uid, "search", "s1");

        CacheTool.addSimpleContextLevelRecord(homeS1, "tradeItemId", Arrays.asList("1", "2"));
        CacheTool.addSimpleSceneLevelRecord(homeS1, "tradeItemId", Arrays.asList("3"));
        CacheTool.addSimpleUserLevelRecord(searchS1, "tradeItemId", Arrays.asList("4"));

        // The batch ["1", "2"] reads back as ["2", "1"], newest first, and the same user and scene
        // in session s2 sees nothing of it.
        assertEquals(Arrays.asList("2", "1"), CacheTool.getSimpleContextLevelRecord(homeS1, "tradeItemId"));
        assertEquals(Arrays.asList(), CacheTool.getSimpleContextLevelRecord(homeS2, "tradeItemId"));
        // Scene-level records are shared across sessions of one scene but not across scenes;
        // user-level records are shared across scenes.
        assertEquals(Arrays.asList("3"), CacheTool.getSimpleSceneLevelRecord(homeS2, "tradeItemId"));
        assertEquals(Arrays.asList(), CacheTool.getSimpleSceneLevelRecord(searchS1, "tradeItemId"));
        assertEquals(Arrays.asList("4"), CacheTool.getSimpleUserLevelRecord(homeS1, "tradeItemId"));
        // the key of a first batch expires too (default 30 minutes for a session)
        String key = uid + "_home_tradeItemId_s1";
        long ttl = rawConnection.sync().ttl("tc-" + key);
        assertTrue(ttl > 60 && ttl <= 1800, "ttl " + ttl);

        // a full list keeps room for the new batch only: capacity 3 with 2 new records keeps 1 old one
        CacheTool.addSimpleContextLevelRecord(homeS1, "tradeItemId", Arrays.asList("5", "6"), 3, 60);
        CacheService cache = TaichiComponents.getDefaultCacheService();
        // Capacity 3 minus 2 new records leaves room for 1 old one, so "2" (the newest old record)
        // stays and "1" is dropped.
        assertEquals(Arrays.asList("6", "5", "2"), cache.getSimpleRecord(key));
        ttl = rawConnection.sync().ttl("tc-" + key);
        // The 60-second expiry passed with this batch replaces the 30-minute session default set
        // by the first write.
        assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
        // older batches appended behind: reading stops at the first one whose stamp has passed
        long now = System.currentTimeMillis() / 1000;
        // Entries are stored as value, "^$", then an epoch-seconds stamp; "7" has a passed stamp,
        // so reading stops there and "8" behind it is never returned even though its stamp lies in
        // the future.
        rawConnection.sync().rpush("tc-" + key, "7^$" + (now - 10), "8^$" + (now + 600));

        assertEquals(Arrays.asList("6", "5", "2"), cache.getSimpleRecord(key));
        assertEquals(Arrays.asList("6", "5", "2"), cache.getSimpleRecordAsync(key).get(5, TimeUnit.SECONDS));
        // A key that does not exist yields an empty list, not null.
        assertEquals(Arrays.asList(), cache.getSimpleRecordAsync("no-such-" + key).get(5, TimeUnit.SECONDS));

        // a batch as large as the capacity, or larger, keeps no older item and the list at its capacity
        cache.addSimpleRecord(key, Arrays.asList("9", "10", "11"), 2, 60);
        // A batch of 3 against capacity 2 keeps only its newest two records ("11", "10"), and no
        // older record survives.
        assertEquals(Arrays.asList("11", "10"), cache.getSimpleRecord(key));
        assertEquals(2, rawConnection.sync().llen("tc-" + key));
    }
}
