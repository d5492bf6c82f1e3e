package com.brivazo.algo.taichi.dag.core.validator;

import com.brivazo.algo.taichi.dag.core.IBasicDag;
import com.brivazo.algo.taichi.dag.core.IDagNode;
import com.brivazo.algo.taichi.dag.core.IDagValidator;
import com.brivazo.algo.taichi.dag.core.exception.DagException;

/**
 * Rejects a dag whose end nodes include a choice node: a choice node must have at least one branch.
 */
public class ChoiceNodeCannotBeEndValidator<NodeContext, Result> implements IDagValidator<NodeContext, Result> {

    @Override
    public void validate(IBasicDag<NodeContext, Result> dag) throws DagException {
        for (IDagNode<NodeContext, Result> node : dag.theEndsNodes()) {
            if (node.isChoiceNode()) {
                throw DagException.of(String.format("Dag[%s] choice node [%s] cannot be an end node", dag.id(), node.id()));
            }
        }
    }
}
