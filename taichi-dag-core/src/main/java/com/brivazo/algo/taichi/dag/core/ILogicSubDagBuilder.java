/*
 * Builder whose build(String) narrows the returned dag to an ILogicSubDag.
 */
package com.brivazo.algo.taichi.dag.core;

public interface ILogicSubDagBuilder<NodeContext, Result> extends IBasicDagBuilder<NodeContext, Result> {

    @Override
    ILogicSubDag<NodeContext, Result> build(String id);
}
