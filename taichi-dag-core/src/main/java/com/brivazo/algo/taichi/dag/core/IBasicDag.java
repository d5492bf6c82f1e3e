/*
 * A read view of a built DAG: its id, its start and end nodes with their counts, all nodes as a
 * collection and as a map keyed by string, and a DOT graph export.
 */
package com.brivazo.algo.taichi.dag.core;

import com.brivazo.algo.taichi.dag.core.dot.DotGraph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IBasicDag<NodeContext, Result> {

    String id();

    int getStartsNodeCnt();

    int getEndsNodeCnt();

    Set<? extends IDagNode<NodeContext, Result>> theStartsNodes();

    Set<? extends IDagNode<NodeContext, Result>> theEndsNodes();

    Collection<? extends IDagNode<NodeContext, Result>> allNodes();

    Map<String, ? extends IDagNode<NodeContext, Result>> allNodesAsMap();

    DotGraph toDotGraph();
}
