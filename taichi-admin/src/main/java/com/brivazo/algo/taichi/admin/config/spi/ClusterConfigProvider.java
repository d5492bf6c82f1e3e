/*
 * Supplies the cluster manager's bootstrap configuration as an immutable map holding only the
 * ZooKeeper hosts key. The value is read from the static TaichiProperty.ZK_HOST, so it stays null
 * until that bean has initialised.
 */
package com.brivazo.algo.taichi.admin.config.spi;

import com.brivazo.algo.taichi.admin.config.TaichiProperty;
import com.brivazo.algo.taichi.cluster.api.IClusterManagerConfigProvider;
import com.brivazo.algo.taichi.cluster.zookeeper.ZKConfig;
import com.brivazo.algo.taichi.common.config.ConfigMap;

import java.util.HashMap;
import java.util.Map;

public class ClusterConfigProvider implements IClusterManagerConfigProvider {
    @Override
    public ConfigMap bootstrapConfig() {
        Map<String, Object> map = new HashMap<>();
        map.put(ZKConfig.zkHosts.getConfigKey(),TaichiProperty.ZK_HOST);
        return ConfigMap.newImmutableConfigMap(map);
    }
}
