/*
 * Receives the node context together with either the result or the failure of a DAG run.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IDagCallback<NodeContext, Result> {

    void onSuccess(NodeContext nodeContext, Result result);

    void onFailure(NodeContext nodeContext, Throwable throwable);
}
