package com.brivazo.algo.taichi.server.infrastructure;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;

import java.util.concurrent.CompletableFuture;

/**
 * taichi端入口基础模块
 *
 * 用户请求的入口，分发扣执行单元和返回扣的出口
 */
@TaiChiPluginSpi
public interface EndPoint {

    /**
     * 统一执行入口
     *
     * @param request
     * @return
     */
    CompletableFuture<TaichiResult> execute(TaichiRequest request);

}
