/*
 * Holds one configuration key with an optional default value and description, and answers
 * IConfiguration lookups by returning that default only for its own key. The of factories reject a
 * null key. Every typed getter inherited from IConfiguration then reads the default through get.
 */
package com.brivazo.algo.taichi.common.config;

import java.util.Objects;

public class ConfigItem implements IConfiguration {
    private final String configKey;
    private final String defaultConfig;
    private final String desc;


    private ConfigItem(String configKey, String defaultConfig, String desc) {
        this.configKey = configKey;
        this.defaultConfig = defaultConfig;
        this.desc = desc;
    }

    public static ConfigItem of(String configKey, String defaultConfig, String desc) {
        Objects.requireNonNull(configKey);
        return new ConfigItem(configKey, defaultConfig, desc);
    }

    public static ConfigItem of(String configKey, String defaultConfig) {
        Objects.requireNonNull(configKey);
        return new ConfigItem(configKey, defaultConfig, null);
    }

    public static ConfigItem of(String configKey) {
        Objects.requireNonNull(configKey);
        return new ConfigItem(configKey, null, null);
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultConfig() {
        return defaultConfig;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public Object get(String key) {
        // The match is exact and case-sensitive, and a null key returns null rather than throwing.
        // With a null default, the inherited containsKey reports false.
        return configKey.equals(key) ? defaultConfig : null;
    }
}
