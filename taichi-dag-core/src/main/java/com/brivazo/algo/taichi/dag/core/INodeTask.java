package com.brivazo.algo.taichi.dag.core;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Do not wait for result, including void result and etc.
 */
public interface INodeTask<NodeContext, Result> {

    boolean isAsync();

    void execute(NodeContext nodeContext) throws Exception;

    CompletableFuture<Result> executeAsync(NodeContext nodeContext);

    /**
     * Null means this task has no executor of its own.
     */
    Executor nodeExecutorOrNull();
}
