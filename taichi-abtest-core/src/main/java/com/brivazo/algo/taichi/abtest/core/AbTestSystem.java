/*
 * Loads A/B test configuration from ZooKeeper and serves experiment lookups. init reads a group
 * name and online flag from the injected provider and builds the root path from them. It registers
 * an AbConfigListener on that tree, then polls ABTestSenceManager until each scene and region it
 * holds has as many children as ZooKeeper lists, or until a shared deadline passes.
 * getAbTestExperiment requires a non-empty scene, asks the same manager for an experiment and
 * copies its id, name and config into the API type.
 */
package com.brivazo.algo.taichi.abtest.core;

import com.google.common.base.Preconditions;
import com.brivazo.algo.taichi.abtest.api.AbTestService;
import com.brivazo.algo.taichi.abtest.api.AbTestSystemConfigProvider;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestExperiment;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.abtest.core.entity.Experiment;
import com.brivazo.algo.taichi.abtest.core.entity.Region;
import com.brivazo.algo.taichi.abtest.core.entity.Scene;
import com.brivazo.algo.taichi.abtest.core.service.ABTestSenceManager;
import com.brivazo.algo.taichi.abtest.core.store.AbConfigListener;
import com.brivazo.algo.taichi.abtest.core.store.AbTestZkPathBuilder;
import com.brivazo.algo.taichi.abtest.core.store.ZkStoreUtil;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInit;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInject;

import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbTestSystem implements AbTestService {
    private static final Logger log = LoggerFactory.getLogger(AbTestSystem.class);
    /**
     * How long init waits for the nodes ZooKeeper lists to be loaded; a node whose data fails to
     * parse is never loaded.
     */
    private static final long initWaitMillis = 20000L;
    /**
     * init dereferences this provider as its first step, so it must be set before init is called.
     */
    @TaiChiPluginInject
    private AbTestSystemConfigProvider configProvider;

    @TaiChiPluginInit
    public void init(){
        String group = configProvider.getGroupName();
        boolean isOnline = configProvider.isOnline();
        log.info("init ab, group: {}, isOnline: {}", group, isOnline);
                ZkStoreUtil zkStoreUtil = ZkStoreUtil.getZkStoreUtil();
                AbTestZkPathBuilder abTestZkPathBuilder = new AbTestZkPathBuilder(group, isOnline);
                String rootPath = abTestZkPathBuilder.getRootPath();
                log.info("rootPath : " + rootPath);
        // The listener is registered before the wait starts, and the wait only reads
        // ABTestSenceManager. A node whose data is never applied there leaves its count short
        // until the deadline.
        zkStoreUtil.getZooKeeperTreeClient().addTreeListener(rootPath, new AbConfigListener(rootPath));

        // Any exception from the wait, including a timeout or an interrupt during sleep, is logged
        // and ends init, which returns; an interrupt is kept on the thread.
        try {
            waitInitFinish(rootPath);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("waitInitFinish failed, rootPath: {}", rootPath, e);
        }
    }

     /**
      * Blocks until each scene holds as many regions, and each region as many experiments, as
      * ZooKeeper lists children, polling every 20 ms. Throws TimeoutException once initWaitMillis
      * have passed, so a node that is never loaded does not hold init forever.
      */
     public void waitInitFinish(String rootPath) throws Exception {
         //增加等待初始化完成逻辑

         log.info("start waitInitFinish...");
         // One deadline covers every scene and region together, so the whole init waits at most
         // about 20 seconds in total, not 20 seconds per node.
         long deadline = System.currentTimeMillis() + initWaitMillis;
         // Children are listed once, up front; a scene or region added to ZooKeeper after this
         // point is not waited for.
         List<String> sceneNames = ZkStoreUtil.getZkStoreUtil().listChildren(rootPath);
         for(String sceneName : sceneNames){
            String scenePath = rootPath + "/" + sceneName;
            List<String> regionNames = ZkStoreUtil.getZkStoreUtil().listChildren(scenePath);

            while (true){
                Scene scene = ABTestSenceManager.getInstance().getSubElement(sceneName);
                // A match means the default region, counted as one, plus the custom regions equals
                // the child count. For example, three children need one default and two custom
                // regions.
                if(scene != null && scene.isSubElementCountMatch(regionNames.size())){
                    //比较 scene process完成
                    break;
                }else{
                    //还没初始化完成
                    if (System.currentTimeMillis() > deadline) {
                        throw new TimeoutException("scene " + sceneName + " not loaded");
                    }
                    Thread.sleep(20);
                }
            }

            for(String regionName : regionNames){
                String regionPath = scenePath + "/" +regionName;
                List<String> exptNames = ZkStoreUtil.getZkStoreUtil().listChildren(regionPath);
                while (true){
                    // Scene.getSubElement falls back to the default region for a name that is not
                    // a custom key, which is how the default region's experiments are found here.
                    Region region = ABTestSenceManager.getInstance().getSubElement(sceneName).getSubElement(regionName);
                    if(region != null && region.isSubElementCountMatch(exptNames.size())){
                        //比较 region process完成
                        break;
                    }else{
                        //还没初始化完成
                        if (System.currentTimeMillis() > deadline) {
                            throw new TimeoutException("region " + regionPath + " not loaded");
                        }
                        Thread.sleep(20);
                    }
                }

            }
            log.info("sceneName {} inited finished", sceneName);

         }

         log.info("AbTest System inited finished, totalScene count ({})", sceneNames.size());
     }

    @Override
    public AbTestExperiment getAbTestExperiment(AbTestParam abTestParam) {
        // A null or empty scene fails here with IllegalArgumentException before any lookup is
        // made.
        checkParam(abTestParam);
        Experiment experiment = ABTestSenceManager.getInstance().getExperiment(abTestParam);
        if (null == experiment) {
            // A missing experiment raises an exception, so callers never receive null.
            throw new RuntimeException(String.format("scene(%s) has no experiment for the request", abTestParam.getScene()));
        }
        return new AbTestExperiment(experiment.getId(), experiment.getName(), experiment.getConfig());
    }

    public void checkParam(AbTestParam abTestParam) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(abTestParam.getScene()), "scene值不可为空");
    }
}
