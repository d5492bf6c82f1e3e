/*
 * Adapts a Curator node-cache listener: on each change it passes the cache's current data to the
 * subclass, then tries to release blocked waiters.
 */
package com.brivazo.algo.taichi.zookeeper.listener;

import com.brivazo.algo.taichi.zookeeper.common.BlockWaiter;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeListener extends BlockWaiter implements NodeCacheListener {
    private static final Logger log = LoggerFactory.getLogger(NodeListener.class);
    private String path;
    private NodeCache nodeCache;

    @Override
    public void nodeChanged() throws Exception {
        // setNodeCache must be called before any change is delivered, because the data is read
        // from that cache. If changed throws, releaseBlock is skipped.
        changed(nodeCache.getCurrentData());
        releaseBlock();
    }

    abstract protected void changed(ChildData data) throws Exception;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setNodeCache(NodeCache nodeCache) {
        this.nodeCache = nodeCache;
    }
}
