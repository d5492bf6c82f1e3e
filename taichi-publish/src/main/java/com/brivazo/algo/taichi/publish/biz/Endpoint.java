/*
 * Base class for publishing and subscribing nodes. The constructor joins or creates the cluster
 * named by clusterAddressUrl with the given roles and obtains the shared store, which subclasses
 * reach through getCluster and getStore. The cluster manager and cluster are static, so each
 * construction replaces them for every instance. Node roles can come from an environment variable
 * or from a system property of the same name.
 */
package com.brivazo.algo.taichi.publish.biz;

import com.brivazo.algo.taichi.cluster.api.IClusterManager;
import com.brivazo.algo.taichi.cluster.api.domain.Cluster;
import com.brivazo.algo.taichi.cluster.api.domain.ClusterConfig;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;
import com.brivazo.algo.taichi.publish.store.PubStore;
import com.brivazo.algo.taichi.publish.store.ZkPubStore;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Endpoint {
    private static final Logger log = LoggerFactory.getLogger (Endpoint.class);
    public final static String NODE_ROLE_ADMIN = "admin";
    public final static String NODE_ROLE_PRE_SERVER = "pre-server";
    public final static String NODE_ROLE_SERVER = "server";

    private static IClusterManager iClusterManager;
    private static Cluster cluster;

    public static String clusterAddressUrl = "taichi-cluster"; //pub集群名称
    private PubStore store;

    public Endpoint (Set<String> roles) {
        try {
            ClusterConfig clusterConfig = ClusterConfig.defaultConfig ();
            iClusterManager = PluginLoader.getPluginLoader (IClusterManager.class).getPlugin ();
            cluster = iClusterManager.joinOrCreateCluster (clusterAddressUrl, clusterConfig, roles, null);
            store = ZkPubStore.getZkPubStore ();
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the object is still built and fields not
            // yet assigned keep their prior values; store stays null if the store was never
            // reached.
            log.error ("int Endpoint failed, msg:{}", e.getMessage ());
            e.printStackTrace ();
        }
    }

    protected Cluster getCluster () {
        return cluster;
    }

    protected PubStore getStore () {
        return store;
    }

    /**
     * 节点角色。 多个角色逗号隔开
     *
     * @return
     */
    protected static String getNodeRoleFromEnv () {
        // The environment variable wins when it is non-blank after trimming; otherwise the system
        // property is read and trimmed. Null comes back when neither is set.
        String nodeRoles = System.getenv ("TAICHI_CLUSTER_NODE_ROLES");
        if (StringUtils.isNotEmpty (nodeRoles)) {
            nodeRoles = nodeRoles.trim ();
        }
        if (StringUtils.isEmpty (nodeRoles)) {
            nodeRoles = System.getProperty ("TAICHI_CLUSTER_NODE_ROLES");
        }
        if (StringUtils.isNotEmpty (nodeRoles)) {
            nodeRoles = nodeRoles.trim ();
        }
        return nodeRoles;
    }

    public static IClusterManager getIClusterManager () {
        return iClusterManager;
    }
}
