/*
 * Narrows the build result to an executable IDag.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IDagBuilder<NodeContext, Result> extends IBasicDagBuilder<NodeContext, Result> {

    @Override
    IDag<NodeContext, Result> build(String dagId);
}
