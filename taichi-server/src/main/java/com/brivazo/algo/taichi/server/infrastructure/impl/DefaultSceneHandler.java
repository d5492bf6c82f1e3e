/*
 * Maps a request to a dag by its scene: the scene is looked up by name and attached to the
 * request, and its type chooses between A/B dispatch and a direct solution lookup. Both managers
 * come from the Spring context in the plugin init hook, so handle works only after that hook has
 * run.
 */
package com.brivazo.algo.taichi.server.infrastructure.impl;

import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInit;
import com.brivazo.algo.taichi.server.core.SceneManager;
import com.brivazo.algo.taichi.server.core.SolutionManager;
import com.brivazo.algo.taichi.server.core.SpringContextUtils;
import com.brivazo.algo.taichi.server.domain.SceneType;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;
import com.brivazo.algo.taichi.server.domain.TaichiScene;
import com.brivazo.algo.taichi.server.infrastructure.SceneHandler;

/**
 * 默认实现
 */
public class DefaultSceneHandler implements SceneHandler {

    private SceneManager sceneManager;
    private SolutionManager solutionManager;

    @TaiChiPluginInit
    private void init() {
        this.sceneManager = SpringContextUtils.getBean(SceneManager.class);
        this.solutionManager = SpringContextUtils.getBean(SolutionManager.class);
    }

    /**
     * 默认根据scene的类型来进行分配
     *
     * @param request
     * @return
     */
    @Override
    public IDag handle(TaichiRequest request) {
        // An unknown scene name fails the request here with a RuntimeException, before anything is
        // attached to the request.
        TaichiScene scene = sceneManager.get(request.getSceneName());
        if (null == scene) {
            throw new RuntimeException("unknow scene(" + request.getSceneName() + ")");
        }
        // Attached before dispatch so that later steps can read the scene from the request.
        request.attachScene(scene);
        SceneType sceneType = scene.getSceneType();
        if (sceneType.equals(SceneType.AB)) {
            return ABTestRequestDispatcher.getInstance().dispatch(request);
        } else if (sceneType.equals(SceneType.DIRECT)) {
            // DIRECT scenes use the scene name itself as the key into the inner solution map.
            return solutionManager.getByInnerSolutionMap(request.getSceneName());
        } else {
            // Any scene type other than AB or DIRECT is rejected with both the name and the type
            // in the message.
            throw new RuntimeException("unknow scene(" + request.getSceneName() + ":" + sceneType + ")");
        }
    }

}
