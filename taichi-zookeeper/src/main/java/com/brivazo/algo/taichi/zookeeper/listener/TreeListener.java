/*
 * Applies the same block-and-wait pattern to a Curator tree cache. Every event except INITIALIZED
 * reaches changeEvent, and NODE_ADDED or NODE_UPDATED then tries to release blocked waiters.
 * Removals and connection events are passed on but release nothing.
 */
package com.brivazo.algo.taichi.zookeeper.listener;

import com.brivazo.algo.taichi.zookeeper.common.BlockWaiter;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TreeListener extends BlockWaiter implements TreeCacheListener {

    private static final Logger log = LoggerFactory.getLogger(TreeListener.class);

    private String path;

    @Override
    public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
        if (TreeCacheEvent.Type.INITIALIZED.equals(event.getType())) {
            return;
        }
        // The subclass handles the event first, so an exception from it prevents the release.
        changeEvent(client, event);
        if (TreeCacheEvent.Type.NODE_ADDED.equals(event.getType()) || TreeCacheEvent.Type.NODE_UPDATED.equals(event.getType())) {
            releaseBlock();
        }
    }

    protected abstract void changeEvent(CuratorFramework client, TreeCacheEvent event) throws Exception;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
