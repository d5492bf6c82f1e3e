package com.brivazo.algo.taichi.publish.biz;

import com.brivazo.algo.taichi.cluster.api.IClusterManagerConfigProvider;
import com.brivazo.algo.taichi.cluster.zookeeper.ZKConfig;
import com.brivazo.algo.taichi.common.config.ConfigMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests' cluster config: the same ZooKeeper hosts the publish store takes from the
 * TAICHI_ZK_HOSTS system property.
 */
public class TestClusterConfigProvider implements IClusterManagerConfigProvider {

    @Override
    public ConfigMap bootstrapConfig() {
        Map<String, Object> map = new HashMap<>();
        map.put(ZKConfig.zkHosts.getConfigKey(), System.getProperty("TAICHI_ZK_HOSTS"));
        return ConfigMap.newImmutableConfigMap(map);
    }
}
