/*
 * Declares the ZooKeeper connection and retry settings as ConfigItem constants, each pairing a
 * property key with a default value and a description. How these values are read and applied is
 * left to the code that uses them.
 */
package com.brivazo.algo.taichi.cluster.zookeeper;

import com.brivazo.algo.taichi.common.config.ConfigItem;

public final class ZKConfig {

    public static final ConfigItem zkHosts =
            ConfigItem.of("zookeeper.hosts", "127.0.0.1:2181", "zk 地址，默认为本地地址，线上环境需要自行设置");

    public static final ConfigItem zkSessionTimeout =
            ConfigItem.of("zookeeper.sessionTimeout", "45000", "session 超时时间默认 45 秒");

    public static final ConfigItem zkConnectTimeout =
            ConfigItem.of("zookeeper.connectTimeout", "30000", "连接超时时间默认 30 秒");

    public static final ConfigItem zkRetryBaseSleepTimeMs =
            ConfigItem.of("zookeeper.retry.baseSleepTimeMs", "1000", "默认重试初始化延迟 1s");

    public static final ConfigItem zkRetryMaxRetries =
            ConfigItem.of("zookeeper.retry.maxRetries", "25", "默认最多重试 25 次（注：此值框架层限制了最大 29）");

    public static final ConfigItem zkRetryMaxSleepMs =
            ConfigItem.of("zookeeper.retry.maxSleepMs", "300000", "默认最大等待时间为 5 分钟");
}
