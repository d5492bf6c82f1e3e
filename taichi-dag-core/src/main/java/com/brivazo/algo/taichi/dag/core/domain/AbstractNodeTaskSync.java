/*
 * Base class for synchronous node tasks with no executor of their own. AbstractDagNode runs
 * execute on the calling thread, and the last ready child of such a node also runs inline on that
 * thread.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.INodeTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * @class: AbstractNodeTaskSync
 * @descrption: 同步 Node Task 简化实现
 */
public abstract class AbstractNodeTaskSync<NodeContext, Result> implements INodeTask<NodeContext, Result> {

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
        return null;
    }
}
