package com.brivazo.algo.taichi.configcenter.api;

import com.brivazo.algo.taichi.common.config.ConfigMap;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

/**
 * 允许通过SPI为配置中心插件提供配置的接口，通过此接口，将配置中心的某些配置由代码的方式直接集成进配置中心
 */
@TaiChiPluginSpi
public interface IConfigCenterBootstrapConfigProvider {

    /**
     * 返回配置中心初始化所需要使用到的一些初始化配置
     *
     * @return ConfigMap
     */
    ConfigMap bootstrapConfig();

}
