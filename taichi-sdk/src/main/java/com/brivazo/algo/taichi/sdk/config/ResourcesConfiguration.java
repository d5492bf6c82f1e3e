/*
 * Builds one merged Properties set once, when the class is initialised, and answers key lookups
 * from it. The default file must load, or class initialisation fails with an Error. The server
 * file and then the local file are laid over it, so a key found in several files keeps the value
 * from the last one loaded. After each overlay the whole merged set is logged, sorted by key.
 */
package com.brivazo.algo.taichi.sdk.config;

import com.brivazo.algo.taichi.sdk.util.PropertiesUtil;

import java.util.Comparator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 来自 Classpath 中的配置文件集合，包括 taichi-default.properties(必须存在)，
 * 服务级别的 taichi-server.properties 以及开发调试使用的 taichi-local.properties(均可缺省)
 *
 * 后加载的配置覆盖先加载的配置：taichi-local > taichi-server > taichi-default
 */
public final class ResourcesConfiguration implements IConfiguration {

    private final static Logger log = LoggerFactory.getLogger(ResourcesConfiguration.class);

    public final static ResourcesConfiguration INSTANCE = new ResourcesConfiguration();

    private static final Properties config;

    static {
        try {
            config = PropertiesUtil.loadProperties("taichi-default");
            log.info("加载默认配置文件 taichi-default.properties");
        } catch (Exception e) {
            // Throwing an Error from the static block leaves the class uninitialised, so every
            // later use of INSTANCE or ConfigManager fails too.
            throw new Error("classpath 下找不到 taichi-default.properties 文件，或解析配置失败!", e);
        }

        // 服务级别配置文件，覆盖默认配置
        try {
            // If loading this file throws, the exception is swallowed and the defaults stay as
            // they were; the key dump below is then skipped as well.
            Properties service = PropertiesUtil.loadProperties("taichi-server", true);
            if (service.size() > 0) {
                log.warn("发现服务开发配置文件 taichi-server.properties 里面的配置优先生效:");
                service.forEach( (k, v) -> config.put(k, v));
            }
            // Keys are compared through String.valueOf, so keys that are not Strings still sort.
            // For example, keys b and a are logged with a first.
            config.entrySet().stream().sorted(Comparator.comparing(e -> String.valueOf(e.getKey()))).forEach( e -> log.info("{} = {}", e.getKey(), e.getValue()));
        } catch (Exception ignore) {
        }

        // 个人开发便捷配置
        try {
            Properties local = PropertiesUtil.loadProperties("taichi-local", true);
            if (local.size() > 0) {
                log.warn("发现个人开发配置文件 taichi-local.properties 里面的配置优先生效:");
                // Putting into the same config object means local values replace server values,
                // which already replaced the defaults.
                local.forEach( (k, v) -> config.put(k, v));
            }
            config.entrySet().stream().sorted(Comparator.comparing(e -> String.valueOf(e.getKey()))).forEach( e -> log.info("{} = {}", e.getKey(), e.getValue()));
        } catch (Exception ignore) {
        }
    }

    @Override
    public Object getInternalProperty(String key) {
        // Returns null for a key missing from every loaded file.
        return config.getProperty(key);
    }
}
