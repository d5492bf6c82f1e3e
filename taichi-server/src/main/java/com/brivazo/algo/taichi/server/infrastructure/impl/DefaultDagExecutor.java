/*
 * Answers every call with a future holding a new TaichiResult; the dag is fetched from taichiDag
 * but is not run.
 */
package com.brivazo.algo.taichi.server.infrastructure.impl;

import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.domain.TaichiDag;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;
import com.brivazo.algo.taichi.server.infrastructure.DagExecutor;

import java.util.concurrent.CompletableFuture;

/**
 * 默认的dag执行实现
 */
public class DefaultDagExecutor implements DagExecutor {

    @Override
    public CompletableFuture<TaichiResult> execute(TaichiRequest request, TaichiDag taichiDag) {
        taichiDag.getDag();

        CompletableFuture<TaichiResult> completableFuture = new CompletableFuture<>();
        // Completed before it is returned, so a caller's get or join never blocks on it.
        completableFuture.complete(new TaichiResult());

        return completableFuture;
    }

}
