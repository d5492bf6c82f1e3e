/*
 * Supplies the AB test system's fixed group name and whether the current environment is online.
 */
package com.brivazo.algo.taichi.server.config.spi;

import com.brivazo.algo.taichi.abtest.api.AbTestSystemConfigProvider;
import com.brivazo.algo.taichi.server.config.TaichiServerProperty;

/**
 * AB 测试系统配置
 */
public class AbTestSystemConfig implements AbTestSystemConfigProvider {


    /**
     * 返回当前的AB测试系统的绑定分组名称
     */
    @Override
    public String getGroupName() {
        return "taichi";
    }

    /**
     * 是否为线上环境
     */
    @Override
    public boolean isOnline() {
        // Comparing from the literal makes an unset environment count as not online.
        return "online".equals(TaichiServerProperty.CURRENT_ENV);
    }

}
