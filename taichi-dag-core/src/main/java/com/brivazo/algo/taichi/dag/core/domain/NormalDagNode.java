/*
 * Plain DAG node whose children live in one insertion-ordered set. It counts as a start node when
 * it has no parents and as a leaf when it has no children. doShare builds one copy per id of the
 * node and its edges, using a map of copies that all calls share.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.INodeTask;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 普通的 dag 节点
 */
public class NormalDagNode<NodeContext, Result> extends AbstractDagNode<NodeContext, Result> {

    /**
     * Both fetch methods and the getter return this same live set, so an edit made through any of
     * them is seen by all three.
     */
    private final Set<AbstractDagNode<NodeContext, Result>> outDegree = new LinkedHashSet<>(8);

    public NormalDagNode(String id, INodeTask<NodeContext, Result> nodeTask) {
        super(id, nodeTask);
    }

    public NormalDagNode(String id, String subDagId, INodeTask<NodeContext, Result> nodeTask) {
        super(id, subDagId, nodeTask);
    }

    @Override
    protected Collection<AbstractDagNode<NodeContext, Result>> fetchOutDegreeNodes() {
        return outDegree;
    }

    @Override
    protected Set<AbstractDagNode<NodeContext, Result>> fetchTobeMarkDoneChildNodes() {
        return outDegree;
    }

    @Override
    public boolean isStartNode() {
        return inDegree.isEmpty();
    }

    @Override
    public boolean isChoiceNode() {
        return false;
    }

    @Override
    public boolean isLeafNode() {
        return outDegree.isEmpty();
    }

    @Override
    public AbstractDagNode<NodeContext, Result> doShare(Map<String, AbstractDagNode<NodeContext, Result>> nodes) {
        // Returning the copy already registered under this id keeps one copy per id. The new node
        // goes into the map before its edges are copied, so any lookup by id during that copying
        // finds it.
        AbstractDagNode<NodeContext, Result> exists = nodes.get(id);
        if (exists != null) {
            return exists;
        }
        NormalDagNode<NodeContext, Result> shareNode = new NormalDagNode<>(id, subDagId, nodeTask);
        nodes.put(id, shareNode);
        copyShareNode(nodes, inDegree, shareNode.inDegree);
        copyShareNode(nodes, outDegree, shareNode.outDegree);
        return shareNode;
    }

    public Set<AbstractDagNode<NodeContext, Result>> getOutDegree() {
        return outDegree;
    }

}
