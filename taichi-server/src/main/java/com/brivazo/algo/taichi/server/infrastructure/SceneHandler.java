package com.brivazo.algo.taichi.server.infrastructure;

import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;

/**
 * scene处理类
 */
@TaiChiPluginSpi
public interface SceneHandler {

    /**
     * 分析处理
     *
     * @param request
     * @return
     */
    IDag<TaichiContext, TaichiResult> handle(TaichiRequest request);

}
