/*
 * Adapts a Curator children-cache listener to the block-and-wait mechanism. Every event except
 * INITIALIZED goes to the subclass's changeEvent. A child addition or update then tries to release
 * threads blocked in blockUntilUpdated. The path is only stored and returned, and nothing here
 * reads it.
 */
package com.brivazo.algo.taichi.zookeeper.listener;

import com.brivazo.algo.taichi.zookeeper.common.BlockWaiter;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChildrenListener extends BlockWaiter implements PathChildrenCacheListener {
    private static final Logger log = LoggerFactory.getLogger(ChildrenListener.class);
    private String path;

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
        // Skipping INITIALIZED means it neither reaches changeEvent nor releases waiters.
        if (PathChildrenCacheEvent.Type.INITIALIZED.equals(event.getType())) {
            return;
        }
        // changeEvent runs before the release, so waiters wake only after the subclass has handled
        // the event. If it throws, no release happens.
        changeEvent(client, event);
        if (PathChildrenCacheEvent.Type.CHILD_ADDED.equals(event.getType()) || PathChildrenCacheEvent.Type.CHILD_UPDATED.equals(event.getType())) {
            releaseBlock();
        }
    }

    abstract protected void changeEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
