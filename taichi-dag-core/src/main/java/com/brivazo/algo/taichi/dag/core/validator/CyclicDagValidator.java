/*
 * Detects cycles by a depth-first walk started from every node. It keeps the ids on the current
 * path and the ids already fully explored. Reaching an id that is still on the path means the walk
 * came back around a cycle.
 */
package com.brivazo.algo.taichi.dag.core.validator;

import com.brivazo.algo.taichi.dag.core.IBasicDag;
import com.brivazo.algo.taichi.dag.core.IDagNode;
import com.brivazo.algo.taichi.dag.core.IDagValidator;
import com.brivazo.algo.taichi.dag.core.exception.DagException;

import java.util.HashSet;
import java.util.Set;

/**
 * Rejects a dag in which some node can reach itself again through its out-degree edges. Every
 * branch of a choice node counts as an edge.
 */
public class CyclicDagValidator<NodeContext, Result> implements IDagValidator<NodeContext, Result> {

    @Override
    public void validate(IBasicDag<NodeContext, Result> dag) throws DagException {
        // finished stops shared descendants, such as the bottom of a diamond, from being walked
        // again for every path that reaches them.
        Set<String> finished = new HashSet<>();
        Set<String> onPath = new HashSet<>();
        for (IDagNode<NodeContext, Result> node : dag.allNodes()) {
            visit(dag, node, onPath, finished);
        }
    }

    private void visit(IBasicDag<NodeContext, Result> dag, IDagNode<NodeContext, Result> node,
                       Set<String> onPath, Set<String> finished) {
        if (finished.contains(node.id())) {
            return;
        }
        // add returns false when the id is already on the path. With a -> b -> a, the walk visits
        // a, then b, then a again and throws.
        if (!onPath.add(node.id())) {
            throw DagException.of(String.format("Dag[%s] has a cycle through node [%s]", dag.id(), node.id()));
        }
        for (IDagNode<NodeContext, Result> child : node.outDegreeNodes()) {
            visit(dag, child, onPath, finished);
        }
        // A node leaves the path only after all its children are done. A sibling branch that
        // reaches it later then finds it finished instead of mistaking it for a cycle.
        onPath.remove(node.id());
        finished.add(node.id());
    }
}
