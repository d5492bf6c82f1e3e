/*
 * Hands out the one classpath-backed configuration instance to every caller.
 */
package com.brivazo.algo.taichi.sdk.config;

/**
 * 统一的配置管理类，目前只有一个配置来源
 */
public class ConfigManager {
    public static IConfiguration getSystemConfiguration() {
        return ResourcesConfiguration.INSTANCE;
    }
}
