/*
 * Lifecycle hooks that each receive the node context. onCreating also gets the start time, and
 * onFinish gets the result, the throwable and the final DagStatus.
 */
package com.brivazo.algo.taichi.dag.core;

import com.brivazo.algo.taichi.dag.core.domain.DagStatus;

public interface IDagListener<NodeContext, Result> {

    void onCreating(NodeContext nodeContext, long startTime);

    void onReady(NodeContext nodeContext);

    void onSchedule(NodeContext nodeContext);

    void onRunning(NodeContext nodeContext);

    void onFinish(NodeContext nodeContext, Result result, Throwable throwable, DagStatus dagResult);
}
