/*
 * Builds a DefaultLogicSubDag from the gathered nodes with no DagContext. It validates the result
 * with a fresh cycle validator and a fresh choice-node-end validator on each build.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagValidator;
import com.brivazo.algo.taichi.dag.core.ILogicSubDag;
import com.brivazo.algo.taichi.dag.core.ILogicSubDagBuilder;
import com.brivazo.algo.taichi.dag.core.exception.DagException;
import com.brivazo.algo.taichi.dag.core.validator.ChoiceNodeCannotBeEndValidator;
import com.brivazo.algo.taichi.dag.core.validator.CyclicDagValidator;

public class DefaultLogicSubDagBuilder<NodeContext, Result> extends AbstractBasicDagBuilder<NodeContext, Result> implements ILogicSubDagBuilder<NodeContext, Result> {

    public DefaultLogicSubDagBuilder() {
    }

    @Override
    public ILogicSubDag<NodeContext, Result> build(String id) {
        // An empty builder returns null without checking the id.
        if (nodes.isEmpty()) {
            return null;
        }

        if (id == null || id.trim().isEmpty()) {
            throw DagException.of("Must specify a dag id!");
        }

        // The sub-dag is created, and its nodes given the id, before validation. A failing
        // validator therefore throws after that step.
        DefaultLogicSubDag<NodeContext, Result> logicSubDag = DefaultLogicSubDag.of(id, nodes);

        // Validators are created per call and not kept, so repeated builds never pile them up.
        IDagValidator<NodeContext, Result> validator = new CyclicDagValidator<>();
        validator.validate(logicSubDag);

        validator = new ChoiceNodeCannotBeEndValidator<>();
        validator.validate(logicSubDag);

        return logicSubDag;
    }

}
