/*
 * Holds the Redis connection settings and list limits for the cache service; host, port, password,
 * timeout and mode come from the redis.* system configuration keys each time an instance is built.
 */
package com.brivazo.algo.taichi.sdk.component.cache;

import com.brivazo.algo.taichi.sdk.config.ConfigManager;

/**
 * @Description 缓存服务配置
 */
public class CacheConfigure {
    /**
     * Built when the class is initialized, so the system configuration must be readable before
     * this class is first used.
     */
    public static final CacheConfigure DEFAULT = new CacheConfigure();
    public String host = ConfigManager.getSystemConfiguration().getString("redis.host");
    public int port = ConfigManager.getSystemConfiguration().getInt("redis.port");
    public String password = ConfigManager.getSystemConfiguration().getString("redis.password", "");
    public int timeout = ConfigManager.getSystemConfiguration().getInt("redis.timeout");
    public int max_expires = 7200;
    public int max_capacity = 5000;
    public String mode = ConfigManager.getSystemConfiguration().getString("redis.mode");

    private CacheConfigure() {
    }

    /**
     * Field initializers still run first, so port and mode keep their configured values and only
     * these five fields are overwritten.
     */
    public CacheConfigure(String host, String password, int timeout, int max_expires, int max_capacity) {
        this.host = host;
        this.password = password;
        this.timeout = timeout;
        this.max_expires = max_expires;
        this.max_capacity = max_capacity;
    }
}
