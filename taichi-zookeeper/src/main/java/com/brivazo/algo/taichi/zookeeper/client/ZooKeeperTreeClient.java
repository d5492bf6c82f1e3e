package com.brivazo.algo.taichi.zookeeper.client;

import com.brivazo.algo.taichi.zookeeper.listener.TreeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.listen.ListenerContainer;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one TreeCache per path, covering the node and all its descendants, shared by every
 * listener added for that path.
 */
public class ZooKeeperTreeClient extends ZooKeeperClient {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperTreeClient.class);

    private Map<String, TreeCache> treeCacheMap = new ConcurrentHashMap<>();

    public ZooKeeperTreeClient(CuratorFramework curatorFramework) {
        super(curatorFramework);
    }

    /**
     * If start fails, nothing is stored in the map, so the next call for that path tries again.
     * A given listener is on a new cache before it starts, so it sees the nodes already there.
     */
    private synchronized TreeCache createTreeCacheIfNotIn(String path, TreeListener treeListener) {
        TreeCache treeCache = treeCacheMap.get(path);
        if (null != treeCache) {
            return treeCache;
        }
        treeCache = new TreeCache(client, path);
        if (null != treeListener) {
            treeCache.getListenable().addListener(treeListener);
        }
        try {
            treeCache.start();
            treeCacheMap.put(path, treeCache);
            return treeCache;
        } catch (Exception e) {
            log.error("create TreeCache with exception", ExceptionUtils.getRootCause(e));
            return null;
        }
    }

    public boolean addTreeListener(String path, TreeListener treeListener) {
        treeListener.setPath(path);
        TreeCache treeCache = createTreeCacheIfNotIn(path, treeListener);
        if (null == treeCache) {
            return false;
        }
        // a cache made just now has it already; adding it again changes nothing
        treeCache.getListenable().addListener(treeListener);
        return true;
    }

    public boolean removeTreeListener(TreeListener treeListener) {
        // Uses the path set in addTreeListener. If no cache exists for it, one is created and
        // started.
        TreeCache treeCache = createTreeCacheIfNotIn(treeListener.getPath(), null);
        if (null == treeCache) {
            return false;
        }
        treeCache.getListenable().removeListener(treeListener);
        return true;
    }

    /**
     * 获取目前正在监听该路径的监听器数量
     *
     * @param path 指定目录
     * @return 正在监听该路径的监听器数
     */
    public int getListenerCount(String path) {
        // Asking about a path not yet watched creates and starts a TreeCache for it, then reports
        // 0.
        TreeCache treeCache = createTreeCacheIfNotIn(path, null);
        if (null == treeCache) {
            return 0;
        }
        @SuppressWarnings("unchecked")
        ListenerContainer<TreeCacheListener> listeners = (ListenerContainer<TreeCacheListener>) treeCache.getListenable();
        return listeners.size();
    }
}
