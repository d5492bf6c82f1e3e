/*
 * Keeps the in-memory table of scenes, keyed by scene name, and sends each experiment lookup to
 * the matching scene. One shared instance, created lazily through a holder class, implements
 * Refresh so the configuration listener can add, replace or remove scenes as JSON node data
 * arrives. A replaced scene takes over the regions already loaded into the old one, so children
 * loaded earlier survive a change to the scene's own data.
 */
package com.brivazo.algo.taichi.abtest.core.service;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.abtest.core.entity.Experiment;
import com.brivazo.algo.taichi.abtest.core.entity.Scene;
import com.brivazo.algo.taichi.abtest.core.store.Refresh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abtest 服务标准服务 包括:
 * 查询当前实验的流量分区数据
 */
public class ABTestSenceManager implements Refresh<Scene> {

    private static final Logger log = LoggerFactory.getLogger(ABTestSenceManager.class);

    private static class ABTestSenceServiceInstance {
        private static final ABTestSenceManager instance = new ABTestSenceManager();
    }

    private ABTestSenceManager() {

    }

    public static ABTestSenceManager getInstance() {
        return ABTestSenceServiceInstance.instance;
    }

    /**
     * The listener thread writes this map while request threads read it, so it uses a concurrent
     * map.
     */
    private static volatile Map<String, Scene> sceneMapping = new ConcurrentHashMap<>();

    public Experiment getExperiment(AbTestParam abTestParam) {

        Scene scene = sceneMapping.get(abTestParam.getScene());

        // An unknown scene name fails the request with a RuntimeException instead of falling back
        // to a default.
        if (null == scene) {
            throw new RuntimeException(String.format("scene(%s) is not exist", abTestParam.getScene()));
        }

        return scene.getExperiment(abTestParam);

    }

    @Override
    public void addSubElement(String key, String data) {
        log.info("addSubElement scene key: {}, data: {} ", key, data);
        Scene scene = JSONObject.parseObject(data, Scene.class);
        sceneMapping.put(key, scene);
    }

    @Override
    public void updateSubElement(String key, String data) {
        Scene newScene = JSONObject.parseObject(data, Scene.class);
        // Precondition: the key must already have been added, because the old scene's default and
        // custom regions are copied into the parsed one.
        Scene oldScene = sceneMapping.get(key);
        newScene.setDefaultRegion(oldScene.getDefaultRegion());
        newScene.setCustomRegions(oldScene.getCustomRegions());
        sceneMapping.put(key, newScene);
    }

    @Override
    public void deleteSubElement(String key, String data) {
        sceneMapping.remove(key);
    }

    @Override
    public Scene getSubElement(String key) {
        return sceneMapping.get(key);
    }

    @Override
    public boolean isSubElementCountMatch(int targetCount) {
        // Lets a caller check that every expected scene node has been loaded by comparing the map
        // size with the node count.
        int count = sceneMapping.size();
        log.info("diff scene {} {}", count, targetCount);
        return (count == targetCount);
    }
}
