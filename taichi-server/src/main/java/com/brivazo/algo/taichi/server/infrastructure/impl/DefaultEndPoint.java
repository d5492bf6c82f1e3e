/*
 * Serves a request by asking the injected SceneHandler for the dag of the request's scene,
 * building a fresh TaichiContext for this call and running the dag asynchronously with that
 * context attached.
 */
package com.brivazo.algo.taichi.server.infrastructure.impl;

import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInject;
import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;
import com.brivazo.algo.taichi.server.infrastructure.EndPoint;
import com.brivazo.algo.taichi.server.infrastructure.SceneHandler;

import java.util.concurrent.CompletableFuture;

/**
 * 默认实现
 */
public class DefaultEndPoint implements EndPoint {

    @TaiChiPluginInject
    private SceneHandler sceneHandler;

    @Override
    public CompletableFuture<TaichiResult> execute(TaichiRequest request) {
        // Taken before scene handling, so the start time stored in the context also counts the
        // time spent choosing the dag.
        long start = System.currentTimeMillis();
        IDag<TaichiContext, TaichiResult> dag = sceneHandler.handle(request);
        TaichiContext taichiContext = new TaichiContext();
        taichiContext.initStartTime(start);
        taichiContext.initSignId(TaichiComponents.getAcmComponent().newSign());
        taichiContext.initParam(request.getTaichiParam());
        // attachNodeContext returns the dag to execute, so the reassignment matters; executeAsync
        // runs on the returned instance.
        dag = dag.attachNodeContext(taichiContext);
        return dag.executeAsync();
    }

}
