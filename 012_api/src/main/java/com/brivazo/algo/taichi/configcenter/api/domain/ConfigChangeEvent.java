package com.brivazo.algo.taichi.configcenter.api.domain;

/**
 * 配置项变更事件：哪个配置项，以何种方式变更
 */
public class ConfigChangeEvent {
    private String key;
    private ConfigChangeEventType eventType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ConfigChangeEventType getEventType() {
        return eventType;
    }

    public void setEventType(ConfigChangeEventType eventType) {
        this.eventType = eventType;
    }
}
