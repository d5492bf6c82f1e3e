/*
 * Registers the scene DAGs defined in code when Spring creates this bean. It runs after the
 * springContextUtils bean because the final log reads SceneManager through SpringContextUtils.
 * Startup first fetches the AbTestService plugin, then scans for scene classes. It builds each
 * scene's DAG, stores it by scene name in SolutionManager and adds the name to SceneManager. A
 * scene whose build throws is logged and skipped, so the remaining scenes still register.
 */
package com.brivazo.algo.taichi.server.sytem;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.AbTestService;
import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.core.SceneManager;
import com.brivazo.algo.taichi.server.core.SolutionManager;
import com.brivazo.algo.taichi.server.core.SpringContextUtils;
import com.brivazo.algo.taichi.server.helper.TaichiDagHandle;

import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("springContextUtils")
public class SystemInit implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(SystemInit.class);

    @Autowired private SolutionManager solutionManager;
    @Autowired private SceneManager sceneManager;

    /**
     * Spring calls this once after both managers are injected, so init can use them straight away.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }

    public void init(){
        log.info("SystemInit start ");

        initService();

        initInsideDagDefine();

        log.info("SystemInit end ");
    }

    public void initService(){
           AbTestService abTestService = PluginLoader.getPluginLoader(AbTestService.class).getPlugin();
    }

    /**
     * init inside dag
     */
    private void initInsideDagDefine() {
        // Only classes under com.brivazo.global annotated with TaiChiTargetScene are found and
        // registered.
        Reflections reflections = new Reflections("com.brivazo.global");
        Set<Class<?>> dagDefines = reflections.getTypesAnnotatedWith(TaiChiTargetScene.class);

        log.info("TaiChiTargetScene instance count: {}", dagDefines.size());

        for (Class dagDefine : dagDefines) {
            TaiChiTargetScene sceneInfo = (TaiChiTargetScene) dagDefine.getAnnotation(TaiChiTargetScene.class);
            String sceneName = sceneInfo.scene();

            try {
                // Each scene class must extend AbstractDag and have an accessible no-argument
                // constructor; otherwise newInstance or the cast throws and only that scene is
                // skipped.
                AbstractDag abstractDag =  (AbstractDag) dagDefine.newInstance();
                // Every scene gets a fresh DagContext, while the task manager and config come from
                // static fields shared by all scenes.
                DagContext<TaichiContext, TaichiResult> dagContext = new DagContext<>(TaichiDagHandle.dagTaskManager, TaichiDagHandle.dagConfig);
                abstractDag.setCode(sceneName);
                abstractDag.build(dagContext);

                IDag<TaichiContext, TaichiResult> idag = abstractDag.getDagGraph();
                // The graph is stored before the name is added, so if storing throws, the name
                // never appears in SceneManager's list.
                solutionManager.updateInnerSolutionMap(sceneName, idag);
                sceneManager.addInnerSceneMap(sceneName);

            } catch (Exception e) {
                log.error("initInsideDagDefine failed, scene: {}, detail :{}" , sceneName , e);
            }
        }

        log.info("innerScenes : {}", JSONObject.toJSONString(SpringContextUtils.getBean(SceneManager.class).listSceneNames()));

        log.info("initInsideDagDefine finished");
    }
}
