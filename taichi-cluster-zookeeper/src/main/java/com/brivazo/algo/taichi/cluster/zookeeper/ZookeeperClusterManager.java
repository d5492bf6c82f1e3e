/*
 * Keeps one ZooKeeper-backed cluster per cluster address and creates each one on its first
 * request, giving it its own Curator client. Lookups run under the read lock. On a miss,
 * buildCluster takes the write lock, checks the map again, then builds, initialises and registers
 * the cluster. Writable URLs are also recorded in a separate set. The plugin init hook must fill
 * zkConfig before any cluster is built or probed, because buildCurator reads it. isClusterExists
 * answers from that set or by probing with a short-lived client, and closeAllCluster shuts down
 * each active cluster.
 */
package com.brivazo.algo.taichi.cluster.zookeeper;

import com.brivazo.algo.taichi.cluster.api.IClusterManager;
import com.brivazo.algo.taichi.cluster.api.IClusterManagerConfigProvider;
import com.brivazo.algo.taichi.cluster.api.domain.Cluster;
import com.brivazo.algo.taichi.cluster.api.domain.ClusterAddress;
import com.brivazo.algo.taichi.cluster.api.domain.ClusterConfig;
import com.brivazo.algo.taichi.cluster.api.domain.ReadOnlyCluster;
import com.brivazo.algo.taichi.common.config.ConfigMap;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInit;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperClusterManager implements IClusterManager {

    private static final Logger log = LoggerFactory.getLogger(ZookeeperClusterManager.class);

    /**
     * Keys carry the writable or readonly flag, so one URL can hold both a readonly entry and a
     * writable entry.
     */
    public final Map<ClusterAddress, ZookeeperCluster> clusterMap = new ConcurrentHashMap<>();

    /**
     * Holds the URLs of writable clusters built by this manager, so isClusterExists can answer for
     * them without contacting ZooKeeper.
     */
    public final Set<String> writableClusterUrlSet = new ConcurrentSkipListSet<>();

    /**
     * Makes check-then-create atomic, so concurrent callers cannot build two clusters for one
     * address.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    @TaiChiPluginInject private IClusterManagerConfigProvider configProvider;

    private ConfigMap zkConfig;

    @TaiChiPluginInit
    private void initZkConfig() {
        // Relies on configProvider having been injected before this hook runs.
        zkConfig = configProvider.bootstrapConfig();
        log.info("zk bootstrapConfig is: [{}]", zkConfig);
    }

    /**
     * Returns a writable cluster if one exists, since it also serves reads; otherwise it returns
     * or builds a readonly cluster without roles or attributes.
     */
    public ReadOnlyCluster getOrCreateCluster(
            String clusterAddressUrl, ClusterConfig clusterInitConfig
    ) {
        ClusterAddress writableAddress = ClusterAddress.writableAddress(clusterAddressUrl);
        ClusterAddress readonlyAddress = ClusterAddress.readonlyAddress(clusterAddressUrl);
        ZookeeperCluster cluster = null;

        lock.readLock().lock();
        try {
            if ((cluster = clusterMap.get(writableAddress)) != null) return cluster;
            if ((cluster = clusterMap.get(readonlyAddress)) != null) return cluster;
        } finally {
            lock.readLock().unlock();
        }

        // Runs after the read lock is released; buildCluster checks the map again under the write
        // lock.
        return buildCluster(readonlyAddress, clusterInitConfig, null, null);
    }

    /**
     * Only a writable entry satisfies a join. A readonly entry for the same URL is ignored, and a
     * separate writable cluster is built beside it.
     */
    public Cluster joinOrCreateCluster(
            String clusterAddressUrl,
            ClusterConfig clusterInitConfig,
            Set<String> roles,
            Map<String, String> attr
    ) {
        ClusterAddress writableAddress = ClusterAddress.writableAddress(clusterAddressUrl);
        ZookeeperCluster cluster = null;

        lock.readLock().lock();
        try {
            if ((cluster = clusterMap.get(writableAddress)) != null) return cluster;
        } finally {
            lock.readLock().unlock();
        }

        return buildCluster(writableAddress, clusterInitConfig, roles, attr);
    }

    public boolean isClusterExists(String clusterAddressUrl) throws Exception {
        // Takes a local shortcut that covers only writable clusters built here; any other URL
        // falls through to a live probe.
        if (writableClusterUrlSet.contains(clusterAddressUrl)) return true;
        CuratorFramework curator = null;
        try {
            // Opens a fresh client for each call and closes it in the finally block, so the probe
            // leaves no connection open.
            curator = buildCurator(clusterAddressUrl);
            ZKOperationHelper.startSafe(curator);
            return ZKOperationHelper.isCusterAlive(curator);
        } finally {
            if (curator != null) CloseableUtils.closeQuietly(curator);
        }
    }

    public void closeAllCluster() {
        for (ZookeeperCluster cluster : clusterMap.values()) {
            try {
                // Skips inactive clusters.
                if (cluster.isActive()) cluster.shutdown();
            } catch (Exception e) {
                // a failing shutdown must not stop the remaining clusters from closing
            }
        }
    }

    private Cluster buildCluster(ClusterAddress clusterAddress, ClusterConfig clusterInitConfig, Set<String> roles, Map<String, String> attr) {
        ZookeeperCluster cluster;
        lock.writeLock().lock();
        try {
            // Another caller may have built it while this one waited for the lock.
            if ((cluster = clusterMap.get(clusterAddress)) != null) return cluster;
            cluster = new ZookeeperCluster(
                    clusterAddress,
                    clusterInitConfig,
                    roles,
                    attr
            );
            cluster.setCurator(buildCurator(clusterAddress.getUrl()));
            cluster.init();

            // Registers the cluster only after init returns. If construction or init throws,
            // nothing is stored and the finally block still releases the lock.
            clusterMap.put(clusterAddress, cluster);
            // Readonly clusters stay out of the set, so isClusterExists still probes ZooKeeper for
            // them.
            if (!clusterAddress.isReadonly()) writableClusterUrlSet.add(clusterAddress.getUrl());
        } finally {
            lock.writeLock().unlock();
        }
        return cluster;
    }

    private CuratorFramework buildCurator(String clusterAddressUrl) {
        // Reads each setting from zkConfig and falls back to ZKConfig's own value. The arguments
        // are, in order, base sleep, max retries and max sleep, so waits grow from the base and
        // are capped at the max.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(
                zkConfig.getInteger(
                        ZKConfig.zkRetryBaseSleepTimeMs.getConfigKey(),
                        ZKConfig.zkRetryBaseSleepTimeMs.getInteger(ZKConfig.zkRetryBaseSleepTimeMs.getConfigKey())
                ),
                zkConfig.getInteger(
                        ZKConfig.zkRetryMaxRetries.getConfigKey(),
                        ZKConfig.zkRetryMaxRetries.getInteger(ZKConfig.zkRetryMaxRetries.getConfigKey())
                ),
                zkConfig.getInteger(
                        ZKConfig.zkRetryMaxSleepMs.getConfigKey(),
                        ZKConfig.zkRetryMaxSleepMs.getInteger(ZKConfig.zkRetryMaxSleepMs.getConfigKey())
                )
        );

        // The namespace prefixes every path with taichi-cluster/ plus the URL; for URL "orders",
        // the znodes live under /taichi-cluster/orders, which keeps clusters sharing one ensemble
        // apart.
        return CuratorFrameworkFactory.builder()
                        .connectString(zkConfig.getString(ZKConfig.zkHosts.getConfigKey(), ZKConfig.zkHosts.getDefaultConfig()))
                        .namespace("taichi-cluster/" + clusterAddressUrl)
                        .sessionTimeoutMs(zkConfig.getInteger(
                                ZKConfig.zkSessionTimeout.getConfigKey(),
                                ZKConfig.zkSessionTimeout.getInteger(ZKConfig.zkSessionTimeout.getConfigKey())
                        ))
                        .connectionTimeoutMs(zkConfig.getInteger(
                                ZKConfig.zkConnectTimeout.getConfigKey(),
                                ZKConfig.zkConnectTimeout.getInteger(ZKConfig.zkConnectTimeout.getConfigKey())
                        ))
                        .retryPolicy(retryPolicy)
                        .build();
    }
}
