package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagNode;
import com.brivazo.algo.taichi.dag.core.ILogicSubDag;
import com.brivazo.algo.taichi.dag.core.dot.DotGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DefaultLogicSubDag<NodeContext, Result> implements ILogicSubDag<NodeContext, Result> {

    private final String id;

    private final Set<AbstractDagNode<NodeContext, Result>> starts;

    private final Set<AbstractDagNode<NodeContext, Result>> ends;

    private final Map<String, AbstractDagNode<NodeContext, Result>> nodes;

    private DefaultLogicSubDag(
            String id,
            Set<AbstractDagNode<NodeContext, Result>> starts,
            Set<AbstractDagNode<NodeContext, Result>> ends,
            Map<String, AbstractDagNode<NodeContext, Result>> nodes) {
        this.id = id;
        this.starts = starts;
        this.ends = ends;
        this.nodes = nodes;
    }

    static <NodeContext, Result> DefaultLogicSubDag<NodeContext, Result> of(
            String id,
            Map<String, AbstractDagNode<NodeContext, Result>> nodes) {

        Set<AbstractDagNode<NodeContext, Result>> starts = new LinkedHashSet<>(4);
        Set<AbstractDagNode<NodeContext, Result>> ends = new LinkedHashSet<>(4);

        for (AbstractDagNode<NodeContext, Result> node : nodes.values()) {

            // Runs on every node before classification, with the id of the sub-dag being built.
            node.fillSubDagIdIfNotExists(id);

            // A node with no edges at all lands in both starts and ends, e.g. a single-node group
            // gives one start and one end.
            if (node.getInDegree().isEmpty()) {
                starts.add(node);
            }
            if (node.outDegreeNodes().isEmpty()) {
                ends.add(node);
            }
        }

        return new DefaultLogicSubDag<>(id, starts, ends, nodes);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int getStartsNodeCnt() {
        return starts.size();
    }

    @Override
    public int getEndsNodeCnt() {
        return ends.size();
    }

    @Override
    public Set<AbstractDagNode<NodeContext, Result>> theStartsNodes() {
        return starts;
    }

    @Override
    public Set<? extends IDagNode<NodeContext, Result>> theEndsNodes() {
        return ends;
    }

    @Override
    public Collection<AbstractDagNode<NodeContext, Result>> allNodes() {
        return nodes.values();
    }

    /**
     * Returns the internal map, so changes through it affect this sub-dag.
     */
    @Override
    public Map<String, AbstractDagNode<NodeContext, Result>> allNodesAsMap() {
        return nodes;
    }

    @Override
    public DotGraph toDotGraph() {
        // DotGraph gets a copy of the node list, not the live values view.
        return DotGraph.of(id, new ArrayList<>(nodes.values()));
    }

    @Override
    public String toString() {
        // Yields e.g. "LogicSubDag#pay" for id "pay".
        return "LogicSubDag#" + id;
    }

}
