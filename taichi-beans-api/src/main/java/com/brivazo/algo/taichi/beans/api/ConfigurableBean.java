/*
 * Pairs a bean name with its ConfigMap, so one object can be passed to IBeanFactory.getInstance.
 */
package com.brivazo.algo.taichi.beans.api;

import com.brivazo.algo.taichi.common.config.ConfigMap;

public class ConfigurableBean {

    private final String aliasOrFullClassName;
    private final ConfigMap configMap;

    public ConfigurableBean(String beanName,
                            ConfigMap configMap) {
        // The beanName argument is stored as the alias or full class name, and no null or format
        // check is made here.
        this.aliasOrFullClassName = beanName;
        this.configMap = configMap;
    }

    public String getAliasOrFullClassName() {
        return aliasOrFullClassName;
    }

    public ConfigMap getConfigMap() {
        return configMap;
    }

}
