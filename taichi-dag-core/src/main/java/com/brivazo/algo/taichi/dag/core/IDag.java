/*
 * A runnable DAG with a run sequence number, an attached node context, a current status and a
 * result future. It can run by completing a given future, by notifying a callback, by returning a
 * new future, or by blocking through executeAndReturn. It also supports cancel, exposes a metrics
 * view, and carries IDagConfig settings for the run.
 */
package com.brivazo.algo.taichi.dag.core;

import com.brivazo.algo.taichi.dag.core.domain.DagStatus;

import java.util.concurrent.CompletableFuture;

public interface IDag<NodeContext, Result> extends IBasicDag<NodeContext, Result>, IDagConfig {

    long seqNo();

    NodeContext curNodeContext();

    DagStatus curDagStatus();

    CompletableFuture<Result> curCompletableFuture();

    /**
     * @param nodeContext node context
     * @return this
     */
    IDag<NodeContext, Result> attachNodeContext(NodeContext nodeContext);

    void executeAsync(CompletableFuture<Result> completableFuture);

    void executeAsync(IDagCallback<NodeContext, Result> callback);

    CompletableFuture<Result> executeAsync();

    /**
     * @return result
     */
    Result executeAndReturn();

    boolean cancel(boolean mayInterruptIfRunning);

    IDagMetricsView dagDebugMetrics();
}
