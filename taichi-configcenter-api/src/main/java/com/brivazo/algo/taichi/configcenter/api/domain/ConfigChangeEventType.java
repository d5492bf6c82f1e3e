package com.brivazo.algo.taichi.configcenter.api.domain;

/**
 * 表示配置项变更事件类型
 */
public enum ConfigChangeEventType {

    /**
     * 新增配置项
     */
    ADDED,

    /**
     * 配置项值发生变更
     */
    UPDATED,

    /**
     * 移除配置项
     */
    DELETED
}
