package com.brivazo.algo.taichi.abtest.api;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

/**
 * Ab Test System 配置项 Provider.
 */
@TaiChiPluginSpi
public interface AbTestSystemConfigProvider {

    /**
     * 获取 ABTest 在线的分组配置.
     *
     * @return 分组名称.
     */
    String getGroupName();

    /**
     * 是否上线了.
     *
     * @return 是否在线.
     */
    boolean isOnline();
}
