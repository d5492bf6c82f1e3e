/*
 * Terminal node with no outgoing edges. It reports no children, is never a start node even when it
 * has no parents, and is always a leaf. Sharing copies only its parent links.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.INodeTask;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * 流程结束节点，结束节点不会再有 out-dag 边
 */
public class TheEndDagNode<NodeContext, Result> extends AbstractDagNode<NodeContext, Result> {

    public TheEndDagNode(String id, INodeTask<NodeContext, Result> nodeTask) {
        super(id, nodeTask);
    }

    public TheEndDagNode(String id, String subDagId, INodeTask<NodeContext, Result> nodeTask) {
        super(id, subDagId, nodeTask);
    }

    @Override
    protected Collection<AbstractDagNode<NodeContext, Result>> fetchOutDegreeNodes() {
        // Returns an empty set rather than null, so callers iterating children find nothing to do.
        return Collections.emptySet();
    }

    @Override
    protected Set<AbstractDagNode<NodeContext, Result>> fetchTobeMarkDoneChildNodes() {
        // Unlike fetchOutDegreeNodes, this returns null rather than an empty set for the children
        // to mark done.
        return null;
    }

    @Override
    public boolean isStartNode() {
        return false;
    }

    @Override
    public boolean isChoiceNode() {
        return false;
    }

    @Override
    public boolean isLeafNode() {
        return true;
    }

    @Override
    public AbstractDagNode<NodeContext, Result> doShare(Map<String, AbstractDagNode<NodeContext, Result>> nodes) {
        AbstractDagNode<NodeContext, Result> exists = nodes.get(id);
        if (exists != null) {
            return exists;
        }
        TheEndDagNode<NodeContext, Result> shareNode = new TheEndDagNode<>(id, subDagId, nodeTask);
        nodes.put(id, shareNode);
        copyShareNode(nodes, inDegree, shareNode.inDegree);
        return shareNode;
    }
}
