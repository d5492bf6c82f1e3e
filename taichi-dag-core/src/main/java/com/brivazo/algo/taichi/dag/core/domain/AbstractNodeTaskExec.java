/*
 * Base class for synchronous node tasks bound to an executor. Because isAsync is false and
 * nodeExecutorOrNull returns that executor, AbstractDagNode submits execute to it and sends all of
 * the node's ready children to the DAG task manager.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.INodeTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * @class: AbstractNodeTaskExec
 * @descrption: 同步 Node Task 简化实现，提交到指定执行器执行
 */
public abstract class AbstractNodeTaskExec<NodeContext, Result> implements INodeTask<NodeContext, Result> {

    private final Executor executor;

    /**
     * A null executor makes the node run inline, the same as AbstractNodeTaskSync.
     */
    public AbstractNodeTaskExec(Executor executor) {
        this.executor = executor;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public CompletableFuture<Result> executeAsync(NodeContext nodeContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Executor nodeExecutorOrNull() {
        return executor;
    }
}
