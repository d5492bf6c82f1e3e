/*
 * Wraps one Lettuce connection to Redis, either cluster or standalone as the configured mode
 * selects, and prefixes every key with NAMESPACE, optionally followed by a caller namespace,
 * before use. Simple records are stored as Redis lists. Each written batch carries an expiry stamp
 * in epoch seconds on its newest entry, and reads decode the list and stop at the first expired
 * batch. The other methods cover synchronous string get and set, multi-key get and set with an
 * optional TTL, and hash field reads. The connection is opened once in the constructor and shared
 * by all calls.
 */
package com.brivazo.algo.taichi.sdk.component.cache;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.ClusterClientOptions;
import io.lettuce.core.cluster.ClusterTopologyRefreshOptions;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.async.RedisAdvancedClusterAsyncCommands;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 缓存服务实现
 */
public class CacheService {

    private static final Logger log = LoggerFactory.getLogger(CacheService.class);

    /**
     * Added by formatKey and removed by unFormatKey; changing it leaves keys written under the old
     * prefix unreachable.
     */
    public static final String NAMESPACE = "tc-";

    /**
     * Its mode is read again on every call to choose a connection, so it must keep the value used
     * at construction: only the matching connection field is set and the other stays null.
     */
    private final CacheConfigure cacheConfigure;

    //缓存连接：集群
    private StatefulRedisClusterConnection<String, String> connectionCluster = null;

    //缓存连接：单机
    private StatefulRedisConnection<String, String> connectionStandalone = null;

    /**
     * Builds one RedisURI and opens exactly one connection: cluster when mode equals "cluster",
     * standalone otherwise; a null mode throws a NullPointerException here.
     */
    public CacheService(CacheConfigure configure) {
        this.cacheConfigure = configure;
        RedisURI redisURI = RedisURI.builder()
                .withHost(configure.host)
                .withPort(configure.port)
                .withPassword(configure.password.toCharArray())
                .withTimeout(Duration.ofMillis(configure.timeout)) //超时，单位毫秒
                .build();

        if(configure.mode.equals("cluster")) {
            /** 缓存集群初始化 */
            RedisClusterClient redisClient = RedisClusterClient.create(redisURI);
            // Sets the command timeout, so synchronous calls wait at most timeout milliseconds for
            // a reply.
            redisClient.setDefaultTimeout(Duration.ofMillis(configure.timeout));

            // Topology is refreshed after a MOVED redirect or persistent reconnects, at most once
            // per 30 seconds, so slot moves in the cluster are followed without a restart.
            ClusterTopologyRefreshOptions options = ClusterTopologyRefreshOptions.builder().
                    enableAdaptiveRefreshTrigger(ClusterTopologyRefreshOptions.RefreshTrigger.MOVED_REDIRECT, ClusterTopologyRefreshOptions.RefreshTrigger.PERSISTENT_RECONNECTS).adaptiveRefreshTriggersTimeout(Duration.of(30, ChronoUnit.SECONDS)).build();

            redisClient.setOptions(ClusterClientOptions.builder().
                    topologyRefreshOptions(options).build());
            // The connection opens eagerly, so an unreachable server makes the constructor throw.
            connectionCluster = redisClient.connect();
        } else {
            /** 缓存单机初始化 */
            RedisClient redisClient = RedisClient.create(redisURI);
            redisClient.setDefaultTimeout(Duration.ofMillis(configure.timeout));
            connectionStandalone = redisClient.connect();
        }
    }

    /**
     * 数据编码
     *
     * @param values
     * @param expires 过期时间间隔
     */
    private String[] listRecordEncode(List<String> values, int expires) {
        // Absolute expiry in epoch seconds: at now 1000 with expires 60 the stamp is 1060.
        long _expires = System.currentTimeMillis() / 1000 + expires;
        String[] data = new String[values.size()];
        // The list must not be empty: with size 0, end is -1 and values.get(0) throws, which is
        // why addSimpleRecord returns early on empty input.
        int i = 0, end = values.size() - 1;
        for (; i < end; i++) {
            data[i] = values.get(i);
        }
        // Only the last value gets the "^$" stamp. lpush inserts values one by one at the head, so
        // that value is read first within its batch: ["a","b"] becomes ["a","b^$1060"] and the
        // list reads "b^$1060","a".
        data[i] = values.get(i) + "^$" + _expires;
        return data;
    }

    /**
     * 数据解码
     *
     * @param values
     * @return list
     */
    private List<String> listRecordDecode(List<String> values) {
        // Walks from head (newest) to tail; each stamp starts a batch and decides for all
        // unstamped values after it.
        long stamp = System.currentTimeMillis() / 1000;
        List<String> data = new ArrayList<>();
        // Stays false until the first stamp, so unstamped values ahead of any stamp are dropped.
        boolean flag = false;
        for (String value : values) {
            int ind = value.lastIndexOf("^$");
            if (ind != -1) {
                long time = Long.parseLong(value.substring(ind + 2));
                // An expired batch ends the read, so older batches behind it are never returned. A
                // stamp equal to now still counts as valid. With stamp 1060 the result is
                // ["b","a"] at 1030 and empty at 1070.
                if (time < stamp) {
                    return data;
                }
                flag = true;
                value = value.substring(0, ind);
            }
            if (flag) {
                data.add(value);
            }
        }
        return data;
    }

    /**
     * 追加简单数据记录，最晚写入最先获取，集合最大容量由参数控制，每批记录设置一个过期时间，过期时间间隔。
     * 以list为数据结构存储
     *
     * @param key      缓存键
     * @param records  条目记录，最后一条记录添加到集合，自动添加过期时间截。
     *                 redis自身的expire过期时间设置，每次取条目记录时，检测数据中的过期时间戳，遇到过期记录即停止返回，缓存的过期控制精确到条目记录级别。
     * @param capacity 集合最大容量。超出容量，最早的数据会删除。
     * @param expires  过期时间间隔，单位是秒
     */
    public boolean addSimpleRecord(String key, List<String> records, int capacity, int expires) {
        // Null or empty records write nothing and still report true.
        if (CollectionUtils.isEmpty(records)) {
            return true;
        }
        // Readers must pass the same unprefixed key to find this list.
        key = formatKey(key);
        if(cacheConfigure.mode.equals("cluster")) {/** 集群 */
            RedisAdvancedClusterAsyncCommands<String, String> redis = connectionCluster.async();
            // Auto-flush is off so that lpush, ltrim and expire go out together in one flush; it
            // is turned back on before that flush, so the flush also sends any command another
            // thread queued on the shared connection meanwhile.
            redis.setAutoFlushCommands(false);
            // The stamp uses this client's clock at write time, and decoding compares it with the
            // reader's clock.
            String[] data = listRecordEncode(records, expires);
            RedisFuture<Long> push = redis.lpush(key, data);
            // Trimming after the push keeps the newest capacity items: capacity 5 with 2 records
            // keeps them and 3 old items, and a batch of 5 or more keeps only its own newest 5.
            redis.ltrim(key, 0, capacity - 1);
            // Each write resets the TTL of the whole list, so Redis drops the key expires seconds
            // after the last write, while older batches inside it are cut off earlier by their own
            // stamps.
            redis.expire(key, expires);
            redis.setAutoFlushCommands(true);
            redis.flushCommands();
            String finalKey = key;
            // Only the lpush result is observed; its failure is logged asynchronously and never
            // reaches the caller.
            push.whenComplete((ret, throwable) -> {
                if (throwable != null) {
                    log.error("写缓存异常！key:{}", finalKey, throwable);
                }
            });
        } else { /** 单机 */
            // Same sequence as the cluster branch, over the standalone connection.
            RedisAsyncCommands<String, String> redis = connectionStandalone.async();
            redis.setAutoFlushCommands(false);
            String[] data = listRecordEncode(records, expires);
            RedisFuture<Long> push = redis.lpush(key, data);
            redis.ltrim(key, 0, capacity - 1);
            redis.expire(key, expires);
            redis.setAutoFlushCommands(true);
            redis.flushCommands();
            String finalKey = key;
            push.whenComplete((ret, throwable) -> {
                if (throwable != null) {
                    log.error("写缓存异常！key:{}", finalKey, throwable);
                }
            });
        }
        // Returned before Redis replies, so true does not show that the write succeeded.
        return true;
    }

    /**
     * 获取简单数据记录，以list为数据结构读取。
     *
     * @param key
     */
    public List<String> getSimpleRecord(String key) {
        key = formatKey(key);
        List<String> list = null;
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            // lrange 0 -1 reads the whole list; a missing key gives an empty list and so an empty
            // result.
            list = redis.lrange(key, 0, -1);
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            list = redis.lrange(key, 0, -1);
        }
        return listRecordDecode(list);
    }

    /**
     * 异步获取简单数据记录，以list为数据结构读取。
     *
     * @param key
     */
    public CompletableFuture<List<String>> getSimpleRecordAsync(String key) {
        key = formatKey(key);
        RedisFuture<List<String>> future = null;
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterAsyncCommands<String, String> redis = connectionCluster.async();
            future = redis.lrange(key, 0, -1);
        } else {
            RedisAsyncCommands<String, String> redis = connectionStandalone.async();
            future = redis.lrange(key, 0, -1);
        }
        // Decoding runs once the reply arrives and checks expiry against the clock at that moment.
        return future.thenApply(this::listRecordDecode).toCompletableFuture();
    }

    /**
     * 追加数据记录，暂未支持
     *
     * @param key      缓存键
     * @param records  条目记录
     * @param capacity 集合最大容量
     * @param expires  过期时间间隔，单位秒
     */
    public boolean addRecord(String key, List<Object> records, int capacity, int expires) {
        key = formatKey(key);
        throw new UnsupportedOperationException("暂未支持");
    }

    /**
     * 获取数据记录，暂未支持
     *
     * @param key
     */
    public List<Object> getRecord(String key) {
        key = formatKey(key);
        throw new UnsupportedOperationException("暂未支持");
    }

    /**
     * 同步写
     * @param key
     * @param value
     */
    public void syncSet(String key, String value) {
        // Plain SET on the prefixed key, with no expiry.
        key = formatKey(key);
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            redis.set(key, value);
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            redis.set(key, value);
        }
    }

    /**
     * 同步读
     * @param key
     */
    public String syncGet(String key) {
        key = formatKey(key);
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            // Returns null when the key does not exist.
            return redis.get(key);
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            return redis.get(key);
        }
    }

    /**
     * Empty input returns an empty map without contacting Redis. Keys are prefixed for MGET and
     * stripped again in the result. A missing key maps to null rather than being left out, and
     * duplicate input keys collapse into one entry.
     */
    public Map<String, String> syncMGet(Collection<String> keys) {
        if (keys.isEmpty()) {
            return new HashMap<>(0);
        }
        keys = keys.stream().map(this::formatKey).collect(Collectors.toList());
        Map<String, String> result = new HashMap<>();
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            List<io.lettuce.core.KeyValue<String, String>> data = redis.mget(keys.toArray(new String[0]));
            for (io.lettuce.core.KeyValue<String, String> datum : data) {
                result.put(unFormatKey(datum.getKey()), datum.getValueOrElse(null));
            }
            return result;
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            List<io.lettuce.core.KeyValue<String, String>> data = redis.mget(keys.toArray(new String[0]));
            for (io.lettuce.core.KeyValue<String, String> datum : data) {
                result.put(unFormatKey(datum.getKey()), datum.getValueOrElse(null));
            }
            return result;
        }
    }

    /**
     * Works like syncMGet, but under NAMESPACE plus namespace: namespace "u:" and key "42" read
     * "tc-u:42", and unFormatKey strips 3 + 2 characters to give back "42".
     */
    public Map<String, String> syncMGet(Collection<String> keys, String namespace) {
        if (keys.isEmpty()) {
            return new HashMap<>(0);
        }
        keys = keys.stream().map(key -> formatKey(key, namespace)).collect(Collectors.toList());
        Map<String, String> result = new HashMap<>();
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            List<io.lettuce.core.KeyValue<String, String>> data = redis.mget(keys.toArray(new String[0]));
            for (io.lettuce.core.KeyValue<String, String> datum : data) {
                result.put(unFormatKey(datum.getKey(), namespace), datum.getValueOrElse(null));
            }
            return result;
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            List<io.lettuce.core.KeyValue<String, String>> data = redis.mget(keys.toArray(new String[0]));
            for (io.lettuce.core.KeyValue<String, String> datum : data) {
                result.put(unFormatKey(datum.getKey(), namespace), datum.getValueOrElse(null));
            }
            return result;
        }
    }

    /**
     * Writes all pairs in one MSET with prefixed keys and no TTL; an empty map sends nothing.
     */
    public void syncMSet(Map<String, String> data) {
        if (data.isEmpty()) {
            return;
        }
        Map<String, String> fData = new HashMap<>(data.size());
        data.forEach((key, value) -> {
            String fKey = formatKey(key);
            fData.put(fKey, value);
        });
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            redis.mset(fData);
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            redis.mset(fData);
        }
    }

    /**
     * Keys written here must be read back with the same namespace through the namespaced syncMGet.
     */
    public void syncMSet(Map<String, String> data, String namespace) {
        if (data.isEmpty()) {
            return;
        }
        Map<String, String> fData = new HashMap<>(data.size());
        data.forEach((key, value) -> {
            String fKey = formatKey(key, namespace);
            fData.put(fKey, value);
        });
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            redis.mset(fData);
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            redis.mset(fData);
        }
    }

    /**
     * Runs MSET, then one EXPIRE per key, each a separate blocking round trip, so n keys cost n +
     * 1 calls. Between these calls the keys have no TTL, and an exception part way through leaves
     * the remaining keys without one.
     */
    public void syncMSetExpire(Map<String, String> data, int expire) {
        if (data.isEmpty()) {
            return;
        }
        Map<String, String> fData = new HashMap<>(data.size());
        data.forEach((key, value) -> {
            String fKey = formatKey(key);
            fData.put(fKey, value);
        });
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            redis.mset(fData);
            for (String key : fData.keySet()) {
                redis.expire(key, expire);
            }
        }else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            redis.mset(fData);
            for (String key : fData.keySet()) {
                redis.expire(key, expire);
            }
        }
    }

    /**
     * Namespaced form of syncMSetExpire, with the same MSET then per-key EXPIRE sequence.
     */
    public void syncMSetExpire(Map<String, String> data, int expire, String namespace) {
        if (data.isEmpty()) {
            return;
        }
        Map<String, String> fData = new HashMap<>(data.size());
        data.forEach((key, value) -> {
            String fKey = formatKey(key, namespace);
            fData.put(fKey, value);
        });
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            redis.mset(fData);
            for (String key : fData.keySet()) {
                redis.expire(key, expire);
            }
        }else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            redis.mset(fData);
            for (String key : fData.keySet()) {
                redis.expire(key, expire);
            }
        }
    }

    /**
     * A null or empty key, or an empty field list, returns an empty map without a call. Only the
     * hash key is prefixed; fields are sent as given, and missing fields map to null.
     */
    public Map<String, String> syncHMGet(String key, List<String> fileds) {
        if (StringUtils.isEmpty(key) || fileds.isEmpty()) {
            return new HashMap<>(0);
        }
        key = formatKey(key);
        Map<String, String> result = new HashMap<>();
        if(cacheConfigure.mode.equals("cluster")) {
            RedisAdvancedClusterCommands<String, String> redis = connectionCluster.sync();
            List<io.lettuce.core.KeyValue<String, String>> data = redis.hmget(key, fileds.toArray(new String[0]));
            for (io.lettuce.core.KeyValue<String, String> datum : data) {
                // hmget 返回的键是字段名，不带缓存前缀
                result.put(datum.getKey(), datum.getValueOrElse(null));
            }
            return result;
        } else {
            RedisCommands<String, String> redis = connectionStandalone.sync();
            List<io.lettuce.core.KeyValue<String, String>> data = redis.hmget(key, fileds.toArray(new String[0]));
            for (io.lettuce.core.KeyValue<String, String> datum : data) {
                result.put(datum.getKey(), datum.getValueOrElse(null));
            }
            return result;
        }
    }

    /**
     * Every public method passes its keys through here, so all data lives under "tc-".
     */
    private String formatKey(String key) {
        return NAMESPACE + key;
    }

    private String formatKey(String key, String namespace) {
        return NAMESPACE + namespace + key;
    }

    /**
     * Drops the first NAMESPACE.length() characters without checking them, so it gives back the
     * caller's key only for keys built by formatKey.
     */
    private String unFormatKey(String key) {
        return key.substring(NAMESPACE.length());
    }

    /**
     * Strips the prefix and namespace by length, so namespace must be the one given to formatKey
     * for the result to match the original key.
     */
    private String unFormatKey(String key, String namespace) {
        return key.substring(NAMESPACE.length() + namespace.length());
    }

}
