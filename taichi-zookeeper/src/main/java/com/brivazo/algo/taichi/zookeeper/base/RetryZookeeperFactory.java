package com.brivazo.algo.taichi.zookeeper.base;

import org.apache.curator.utils.ZookeeperFactory;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the ZooKeeper handle for Curator and retries only the construction of that handle.
 * Session and connection handling stay with Curator.
 */
public class RetryZookeeperFactory implements ZookeeperFactory {

    private static final Logger log = LoggerFactory.getLogger(RetryZookeeperFactory.class);

    private int maxRetries;
    private int baseSleepTimeMs;

    /**
     * @param baseSleepTimeMs 重试间隔(单位ms)
     * @param maxRetries      重试最大次数
     */
    public RetryZookeeperFactory(int baseSleepTimeMs, int maxRetries) {
        this.baseSleepTimeMs = baseSleepTimeMs;
        this.maxRetries = maxRetries;
    }

    @Override
    public ZooKeeper newZooKeeper(String connectString, int sessionTimeout, Watcher watcher, boolean canBeReadOnly) throws Exception {
        // The counter only advances on a failed construction. After maxRetries failures the last
        // failure is thrown. An interrupt during the sleep propagates.
        for (int i = 0; ; ) {
            try {
                return new ZooKeeper(connectString, sessionTimeout, watcher, canBeReadOnly);
            } catch (Exception e) {
                log.error("retry create 'ZooKeeper' instance {} times, exception", ++i, e);
                if (i >= maxRetries) {
                    throw e;
                }
            }
            Thread.sleep(baseSleepTimeMs);
        }
    }

}
