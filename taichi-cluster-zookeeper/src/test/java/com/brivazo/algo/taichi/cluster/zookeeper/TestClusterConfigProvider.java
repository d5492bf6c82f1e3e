package com.brivazo.algo.taichi.cluster.zookeeper;

import com.brivazo.algo.taichi.cluster.api.IClusterManagerConfigProvider;
import com.brivazo.algo.taichi.common.config.ConfigMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests' cluster config: the hosts of the ZooKeeper the test started, taken from the
 * TAICHI_ZK_HOSTS system property, as the server's and the admin's providers take their own.
 */
public class TestClusterConfigProvider implements IClusterManagerConfigProvider {

    @Override
    public ConfigMap bootstrapConfig() {
        Map<String, Object> map = new HashMap<>();
        map.put(ZKConfig.zkHosts.getConfigKey(), System.getProperty("TAICHI_ZK_HOSTS"));
        return ConfigMap.newImmutableConfigMap(map);
    }
}
