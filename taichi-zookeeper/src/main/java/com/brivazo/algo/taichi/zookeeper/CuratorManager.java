package com.brivazo.algo.taichi.zookeeper;

import com.brivazo.algo.taichi.zookeeper.base.RetryZookeeperFactory;
import com.brivazo.algo.taichi.zookeeper.utils.ZkHostsUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one shared CuratorFramework per sorted host string and namespace for the whole JVM. Every
 * client wrapper built from the same hosts and namespace uses that same connection.
 */
public final class CuratorManager {

    private static final Logger log = LoggerFactory.getLogger(CuratorManager.class);

    /**
     * The cache is keyed by hosts and namespace, so a call with the same hosts and another
     * namespace gets a framework of its own.
     */
    private static Map<String, CuratorFramework> curatorFrameworkMap = new ConcurrentHashMap<>(); //Key#sortHosts#namespace

    /**
     * Synchronized so that concurrent callers with the same hosts get a single framework rather
     * than each building and starting their own.
     */
    private static synchronized CuratorFramework createIfNotIn(String sortedHosts, String namespace) {

        String key = sortedHosts + "#" + namespace;
        CuratorFramework curatorFramework = curatorFrameworkMap.get(key);

        // A cached framework that is not STARTED, e.g. one that was closed, cannot start again, so
        // a new one is built in its place.
        if (null != curatorFramework && CuratorFrameworkState.STARTED.equals(curatorFramework.getState())) {
            log.info("curator framework(cache) with hosts#{} is exists", sortedHosts);
            return curatorFramework;
        } else {
            log.info("create curator framework with hosts#{}...", sortedHosts);
            // Curator retries each operation up to 3 times, with a base of 1000 ms that grows per
            // attempt: at most about 1 s, then 3 s, then 7 s.
            RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
            // Arguments are (sleep ms, max attempts), so creating the ZooKeeper handle can retry
            // for up to 600 × 2 s, about 20 minutes.
            RetryZookeeperFactory zookeeperFactory = new RetryZookeeperFactory(2000, 600);

            curatorFramework = CuratorFrameworkFactory.builder()
                    .connectString(sortedHosts)
                    .namespace(namespace)
                    .sessionTimeoutMs(20000)
                    .connectionTimeoutMs(3000)
                    .retryPolicy(retryPolicy)
                    .zookeeperFactory(zookeeperFactory)
                    .build();

            curatorFramework.start();
        }

        try {
            // The wait is capped at 20 s. A timeout does not count as failure and the framework is
            // still returned; only an interrupt returns null.
            curatorFramework.blockUntilConnected(20, TimeUnit.SECONDS);
            log.info("created curator framework with hosts#{}...", sortedHosts);
        } catch (InterruptedException e) {
            log.error("start curator framework failed, please check the hosts#{}...", sortedHosts, e);
            Thread.currentThread().interrupt();
            curatorFramework.close();
            return null;
        }

        curatorFrameworkMap.put(key, curatorFramework); //不论是否连接成功都缓存
        return curatorFramework;
    }

    /**
     * 获取CuratorFramework对象
     *
     * @param zookeeperHosts 如:"203.0.113.88:2181,203.0.113.89:2181,203.0.113.90:2181/hello/world"
     * @param namespace      如:"zk.namespace"
     * @return CuratorFramework对象, 失败时为null
     */
    public static CuratorFramework initCuratorFramework(String zookeeperHosts, String namespace) {

        // The sorted string is both the cache key and the connect string. A null or empty result
        // means the hosts were rejected.
        String sortedHosts = ZkHostsUtil.sortHosts(zookeeperHosts);
        if (StringUtils.isEmpty(sortedHosts)) {
            log.warn("init curator framework with invalid hosts#{}", zookeeperHosts);
            return null;
        }

        CuratorFramework curatorFramework = createIfNotIn(sortedHosts, namespace);

        if (null == curatorFramework) {
            log.error("init curator framework failed with name#{}, hosts#{}", sortedHosts);
            return null;
        }

        return curatorFramework;
    }

    public static CuratorFramework initCuratorFramework(String zookeeperHosts) {
        return initCuratorFramework(zookeeperHosts, null);
    }

}
