package com.brivazo.algo.taichi.sdk.config;

/**
 * The SDK's configuration: a source of raw values by key, read through the typed getters of the
 * common configuration interface.
 */
public interface IConfiguration extends com.brivazo.algo.taichi.common.config.IConfiguration {

    /**
     * The raw value of key, or null when it is absent.
     */
    Object getInternalProperty(String key);

    @Override
    default Object get(String key) {
        return getInternalProperty(key);
    }

    default int getInt(String key) {
        return getIntValue(key);
    }

    default int getInt(String key, int defaultValue) {
        return getIntValue(key, defaultValue);
    }
}
