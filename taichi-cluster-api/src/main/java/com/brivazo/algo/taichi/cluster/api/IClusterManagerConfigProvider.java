package com.brivazo.algo.taichi.cluster.api;

import com.brivazo.algo.taichi.common.config.ConfigMap;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

/**
 * Config entry for ClusterManager plugin
 */
@TaiChiPluginSpi
public interface IClusterManagerConfigProvider {

    /**
     * Load static config for ClusterManager
     */
    ConfigMap bootstrapConfig();
}
