/*
 * Supplies the cluster manager's bootstrap settings, built from the server's configured ZooKeeper
 * host on each call.
 */
package com.brivazo.algo.taichi.server.config.spi;

import com.brivazo.algo.taichi.cluster.api.IClusterManagerConfigProvider;
import com.brivazo.algo.taichi.cluster.zookeeper.ZKConfig;
import com.brivazo.algo.taichi.common.config.ConfigMap;
import com.brivazo.algo.taichi.server.config.TaichiServerProperty;

import java.util.HashMap;
import java.util.Map;

public class ClusterConfigProvider implements IClusterManagerConfigProvider {

    @Override
    public ConfigMap bootstrapConfig() {
        Map<String, Object> map = new HashMap<>();
        // Only the ZooKeeper hosts entry is set, stored under the key that ZKConfig defines for
        // it, before the map is wrapped.
        map.put(ZKConfig.zkHosts.getConfigKey(), TaichiServerProperty.ZK_HOST);
        return ConfigMap.newImmutableConfigMap(map);
    }

}
