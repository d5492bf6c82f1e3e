package com.brivazo.algo.taichi.cluster.api;

import com.brivazo.algo.taichi.cluster.api.domain.Cluster;
import com.brivazo.algo.taichi.cluster.api.domain.ClusterConfig;
import com.brivazo.algo.taichi.cluster.api.domain.ReadOnlyCluster;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

import java.util.Map;
import java.util.Set;

/**
 * IClusterManager interface !
 * <p>
 * the Algo-Taichi cluster management module.
 */
@TaiChiPluginSpi
public interface IClusterManager {

    /**
     * Create or get a cluster object, be carefully: the cluster is read only !
     */
    default ReadOnlyCluster getOrCreateCluster(String clusterAddressUrl) {
        // Delegates with ClusterConfig.defaultConfig(). The returned cluster is read only.
        return getOrCreateCluster(clusterAddressUrl, ClusterConfig.defaultConfig());
    }

    /**
     * Create or get a cluster object, be carefully: the cluster is read only !
     */
    ReadOnlyCluster getOrCreateCluster(String clusterAddressUrl, ClusterConfig clusterConfig);

    /**
     * Join or create a cluster
     */
    default Cluster joinOrCreateCluster(String clusterAddressUrl) {
        // Passes null, not empty collections, for the local node roles and attributes.
        return joinOrCreateCluster(clusterAddressUrl, ClusterConfig.defaultConfig(), null, null);
    }

    /**
     * Join or create a cluster
     */
    default Cluster joinOrCreateCluster(String clusterAddressUrl, ClusterConfig clusterInitConfig) {
        // Passes null, not empty collections, for the local node roles and attributes.
        return joinOrCreateCluster(clusterAddressUrl, clusterInitConfig, null, null);
    }

    /**
     * Join or create a cluster
     */

    Cluster joinOrCreateCluster(String clusterAddressUrl, ClusterConfig clusterInitConfig,
                                Set<String> localNodeRoles, Map<String, String> localNodeAttr);

    /**
     * Judge if a cluster exists
     */
    boolean isClusterExists(String clusterAddressUrl) throws Exception;


    /**
     * Close all cluster
     */
    void closeAllCluster();

}
