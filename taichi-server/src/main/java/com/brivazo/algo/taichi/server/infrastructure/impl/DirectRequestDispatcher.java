/*
 * Returns null for every request; it chooses no dag and does no A/B split.
 */
package com.brivazo.algo.taichi.server.infrastructure.impl;

import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;
import com.brivazo.algo.taichi.server.infrastructure.RequestDispatcher;

/**
 * 直接分发的请求分发器，不进行abtest等分流操作
 */
public class DirectRequestDispatcher implements RequestDispatcher {

    @Override
    public IDag dispatch(TaichiRequest request) {
        return null;
    }
}
