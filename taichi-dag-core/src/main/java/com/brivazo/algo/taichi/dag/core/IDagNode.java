package com.brivazo.algo.taichi.dag.core;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * A node in the dag, linked to other nodes through its in-degree and out-degree collections.
 */
public interface IDagNode<NodeContext, Result> extends IShare {

    String id();

    /**
     * Id of the sub dag this dag node belongs to.
     */
    String subDagId();

    void initState(DagContext<NodeContext, Result> context);

    /**
     * execute current dag node.
     * @param nodeTaskEndFuture current dag node task end future
     */
    void execute(CompletableFuture<Result> nodeTaskEndFuture);

    Collection<? extends IDagNode<NodeContext, Result>> inDegreeNodes();

    boolean isAllParentTaskDone();

    Collection<? extends IDagNode<NodeContext, Result>> outDegreeNodes();

    /**
     * Start, choice and leaf flags let callers branch on the node kind without casting.
     */
    boolean isStartNode();
    
    boolean isChoiceNode();

    boolean isLeafNode();

    String getOperatorDesc();
}
