/*
 * Hooks around AbstractDag.build. beforeBuild gets the context before doBuild defines nodes, and
 * afterBuild gets the finished graph before timing is attached.
 */
package com.brivazo.algo.taichi.sdk.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;

public interface DagBuildListener {

    /**
     * DAG 构建前的回调，可用于定制化构建逻辑
     */
    void beforeBuild(DagContext<TaichiContext, TaichiResult> context);

    /**
     * 构建完成之后的调用回调
     */
    void afterBuild(IDag<TaichiContext, TaichiResult> dagGraph);
}
