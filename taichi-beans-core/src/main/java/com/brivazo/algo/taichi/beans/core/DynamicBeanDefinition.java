/*
 * Holds a bean's class name, config map and source package as three private fields without
 * accessors.
 */
package com.brivazo.algo.taichi.beans.core;

import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.common.config.ConfigMap;

/**
 * 动态Bean定义
 */
public class DynamicBeanDefinition {
    private String beanClassName; //类名
    private ConfigMap beanConfig; //配置文件
    private SourcePackage beanSource; //源码
}
