/*
 * Base class for async node tasks. AbstractDagNode sees isAsync as true and calls executeAsync,
 * and the completion handling then runs on the DAG task manager. The blocking execute throws, and
 * there is no own executor.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.INodeTask;

import java.util.concurrent.Executor;

/**
 * @class: AbstractNodeTaskASync
 * @descrption: 异步 Node Task 简化实现
 */
public abstract class AbstractNodeTaskASync<NodeContext, Result> implements INodeTask<NodeContext, Result> {

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public void execute(NodeContext nodeContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Executor nodeExecutorOrNull() {
        return null;
    }
}
