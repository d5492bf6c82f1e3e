/*
 * Lets callers watch the children of ZooKeeper paths. One started PathChildrenCache is kept for
 * each path; every listener added there shares it, and removal uses it again. Cache creation is
 * synchronized, so concurrent calls for one path build a single cache.
 */
package com.brivazo.algo.taichi.zookeeper.client;

import com.brivazo.algo.taichi.zookeeper.listener.ChildrenListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperChildrenClient extends ZooKeeperClient {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperChildrenClient.class);

    private Map<String, PathChildrenCache> childrenCacheMap = new ConcurrentHashMap<>();

    public ZooKeeperChildrenClient(CuratorFramework curatorFramework) {
        super(curatorFramework);
    }

    /**
     * Only a started cache is stored. When start fails, nothing is kept and null is returned, so
     * the next call for that path tries again.
     */
    private synchronized PathChildrenCache createPathChildrenCacheIfNotIn(String path) {
        PathChildrenCache childrenCache = childrenCacheMap.get(path);
        if (null != childrenCache) {
            return childrenCache;
        }
        // The true flag makes the cache hold each child's data along with its path.
        childrenCache = new PathChildrenCache(client, path, true);
        try {
            childrenCache.start();
            childrenCacheMap.put(path, childrenCache);
            return childrenCache;
        } catch (Exception e) {
            log.error("create PathChildrenCache with exception", ExceptionUtils.getRootCause(e));
            return null;
        }
    }

    public boolean addChildrenListener(String path, ChildrenListener childrenListener) {
        PathChildrenCache childrenCache = createPathChildrenCacheIfNotIn(path);
        if (null == childrenCache) {
            return false;
        }
        // The listener records its path so that removeChildrenListener can find the same cache
        // later.
        childrenListener.setPath(path);
        childrenCache.getListenable().addListener(childrenListener);
        return true;
    }

    public boolean removeChildrenListener(ChildrenListener childrenListener) {
        // If no cache exists for the listener's path, one is built and started here before the
        // removal.
        PathChildrenCache childrenCache = createPathChildrenCacheIfNotIn(childrenListener.getPath());
        if (null == childrenCache) {
            return false;
        }
        childrenCache.getListenable().removeListener(childrenListener);
        return true;
    }

}
