/*
 * Turns change events from a watched tree under one root path into calls on the in-memory
 * configuration. Each event path is made relative to the root. Its parent directory picks the
 * target holder: the scene table at the top level, a scene one level down, or a child of a scene
 * two levels down. Its last segment becomes the key passed to add, update or delete. Exceptions
 * during processing are logged and swallowed, so a failing node does not stop later events.
 */
package com.brivazo.algo.taichi.abtest.core.store;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.core.service.ABTestSenceManager;
import com.brivazo.algo.taichi.zookeeper.listener.TreeListener;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zookeeper 变化listener 更新主业务数据数据
 */
public class AbConfigListener extends TreeListener {

    private static final Logger log = LoggerFactory.getLogger(AbConfigListener.class);

    public AbConfigListener(String rootPath) {
        this.rootPath = rootPath;
    }

    private String rootPath;

    @Override
    protected void changeEvent(CuratorFramework curatorFramework, TreeCacheEvent treeCacheEvent) throws Exception {
        ChildData childData = treeCacheEvent.getData();
        // Events with no node attached carry no data, so there is nothing to route.
        if (null == childData) {
            return;
        }

        String path = childData.getPath();
        // The bytes are decoded with the platform default charset.
        String data = new String(childData.getData());

        TreeCacheEvent.Type type = treeCacheEvent.getType();

        log.info("start process ({}, {}) ", type.name(), path);
        try {
            processEvent(childData.getPath(), treeCacheEvent.getType(), new String(childData.getData()));

            log.info("processEvent success, ({}, {}) data: ({})", type.name(), path, data);
        } catch (Exception e) {
            log.info("processEvent failed, ({}, {}) data: ({})", type.name(), path, data);
            log.error("processEvent failed , detail", e);
        }
    }

    @Override
    protected boolean checkBlock() {
        return false;
    }

    /**
     * 通过路径将任务执行过程注册进对应目标
     */
    public void processEvent(String pathString, TreeCacheEvent.Type type, String data) {
        // For example, with root "/root/g" the path "/root/g/sceneA/r1" becomes "/sceneA/r1",
        // giving parent "/sceneA" and key "r1". Every occurrence of the root text is removed, not
        // only the prefix.
        String relativePath = pathString.replace(rootPath, "");

        // An event on the root node itself leaves an empty relative path, which has no parent or
        // key.
        if (StringUtils.isEmpty(relativePath)) {
            log.warn("unknow path event type: {}, data: {}", type, data);
            return;
        }

        Path path = Paths.get(relativePath);
        String parentPath = path.getParent().toString();
        Refresh refresh = getTargetByParentPath(parentPath);

        if (refresh == null) {
            log.error("can't find target by parentPath: {}", parentPath);
            return;
        }
        String key = path.getFileName().toString();
        switch (type) {
            case NODE_ADDED:
                refresh.addSubElement(key, data);
                break;
            case NODE_UPDATED:
                refresh.updateSubElement(key, data);
                break;
            case NODE_REMOVED:
                refresh.deleteSubElement(key, data);
                break;
            default://INITIALIZED、CONNECTION_SUSPENDED、CONNECTION_RECONNECTED、CONNECTION_LOST
                log.warn("un processed treeCacheEvent path: {} , type: {}, data: {}", path, type, data);
        }
    }

    public Refresh getTargetByParentPath(String parentPath) {

        // A top-level node such as "/sceneA" has parent "/", so it is a scene stored in the
        // manager.
        if (parentPath.equals("/")) {
            return ABTestSenceManager.getInstance();
        }

        // "/sceneA" splits into ["", "sceneA"] (length 2), which targets that scene, and
        // "/sceneA/x" splits into three parts, which target child "x" of the scene.
        String[] dataInfo = parentPath.split("/");
        log.warn("parentPath: {}", parentPath);
        log.warn("dataInfo: {}", JSONObject.toJSONString(dataInfo));
        if (dataInfo.length == 2) {
            return ABTestSenceManager.getInstance().getSubElement(dataInfo[1]);
        } else if (dataInfo.length == 3) {
            // The scene must already be loaded, because its lookup result is dereferenced
            // directly.
            return ABTestSenceManager.getInstance().getSubElement(dataInfo[1]).getSubElement(dataInfo[2]);
        } else {
            log.warn("failed getTargetByParentPath by path: {}", parentPath);
            return null;
        }
    }

}
