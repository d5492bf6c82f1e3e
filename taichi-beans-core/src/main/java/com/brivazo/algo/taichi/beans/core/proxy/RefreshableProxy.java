package com.brivazo.algo.taichi.beans.core.proxy;

import com.brivazo.algo.taichi.common.config.ConfigMap;

/**
 * 描述：用于适应bean替换的动态代理的基类
 */
public abstract class RefreshableProxy {
    private ConfigMap originConfigMap;
    /**
     * Package-private so the handlers can swap it on refresh. Null means nothing is loaded yet,
     * and calls throw. Volatile so calls on other threads see a refresh.
     */
    volatile Object actualObj;

    public RefreshableProxy(Object actualObj) {
        this.actualObj = actualObj;
    }

    /**
     * 刷新真实代理bean
     *
     * @param principal 真实的对象
     * @return 是否成功
     */
    public abstract boolean refresh(Object principal);

    /**
     * 原始的配置信息用于检查变更以及同步
     * @param originConfigMap 原始的配置信息
     */
    public void setOriginConfigMap(ConfigMap originConfigMap) {
        this.originConfigMap = originConfigMap;
    }

    public ConfigMap getOriginConfigMap() {
        return originConfigMap;
    }
}
