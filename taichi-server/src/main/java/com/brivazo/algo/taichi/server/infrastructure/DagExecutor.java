package com.brivazo.algo.taichi.server.infrastructure;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.domain.TaichiDag;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Dag执行器
 */
@TaiChiPluginSpi
public interface DagExecutor {

    /**
     * dag执行过程
     *
     * @param request
     * @param taichiDag
     * @return
     */
    CompletableFuture<TaichiResult> execute(TaichiRequest request, TaichiDag taichiDag);
}
