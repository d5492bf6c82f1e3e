package com.brivazo.algo.taichi.server.infrastructure;

import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;

/**
 * 请求分发器，某个请求执行的dag
 */
public interface RequestDispatcher {

    /**
     * 将request分发到某个dag去执行
     *
     * @param request
     * @return
     */
    IDag dispatch(TaichiRequest request);


}
