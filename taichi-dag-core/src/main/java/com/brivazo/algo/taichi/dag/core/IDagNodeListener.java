/*
 * Callback hooks named for node init, before execution and after execution, each given the node id
 * and its context.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IDagNodeListener<NodeContext> {

    void onInit(String nodeId, NodeContext nodeContext);

    void beforeExecute(String nodeId, NodeContext nodeContext);

    void afterExecute(String nodeId, NodeContext nodeContext);
}
