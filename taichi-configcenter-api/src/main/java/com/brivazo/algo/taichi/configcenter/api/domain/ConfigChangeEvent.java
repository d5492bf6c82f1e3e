package com.brivazo.algo.taichi.configcenter.api.domain;

/**
 * 配置项变更事件：哪个配置项，以何种方式变更
 */
public class ConfigChangeEvent {
}
