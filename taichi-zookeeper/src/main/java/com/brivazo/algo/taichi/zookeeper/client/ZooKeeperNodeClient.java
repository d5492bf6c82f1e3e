/*
 * Lets callers watch single ZooKeeper nodes through one started NodeCache per path, shared by
 * every listener on that path. Each listener is given its path and cache, and removal finds the
 * cache again by that path.
 */
package com.brivazo.algo.taichi.zookeeper.client;

import com.brivazo.algo.taichi.zookeeper.listener.NodeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperNodeClient extends ZooKeeperClient {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperNodeClient.class);

    private Map<String, NodeCache> nodeCacheMap = new ConcurrentHashMap<>();

    public ZooKeeperNodeClient(CuratorFramework curatorFramework) {
        super(curatorFramework);
    }

    /**
     * Synchronized so that concurrent first calls for a path start only one cache. A cache whose
     * start fails is not stored, so a later call tries again.
     */
    private synchronized NodeCache createNodeCacheIfNotIn(String path) {
        NodeCache nodeCache = nodeCacheMap.get(path);
        if (null != nodeCache) {
            return nodeCache;
        }
        nodeCache = new NodeCache(client, path);
        try {
            nodeCache.start();
            nodeCacheMap.put(path, nodeCache);
            return nodeCache;
        } catch (Exception e) {
            log.error("create NodeCache with exception", ExceptionUtils.getRootCause(e));
            return null;
        }
    }

    public boolean addNodeListener(String path, NodeListener nodeListener) {
        NodeCache nodeCache = createNodeCacheIfNotIn(path);
        if (null == nodeCache) {
            return false;
        }
        nodeListener.setPath(path);
        // Hands the listener the shared cache for its path.
        nodeListener.setNodeCache(nodeCache);
        nodeCache.getListenable().addListener(nodeListener);
        return true;
    }

    public boolean removeNodeListener(NodeListener nodeListener) {
        // A path with no cache yet gets one built and started here before the removal.
        NodeCache nodeCache = createNodeCacheIfNotIn(nodeListener.getPath());
        if (null == nodeCache) {
            return false;
        }
        nodeCache.getListenable().removeListener(nodeListener);
        return true;
    }

}
