/*
 * Builds a DefaultDag from the nodes gathered by AbstractBasicDagBuilder, using one DagContext
 * given at construction. The constructor adds a cycle validator and a choice-node-end validator to
 * that context. build creates the dag first, then runs every validator in the context against it,
 * so a validation failure is thrown after node state has been prepared and listeners have received
 * onReady.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.dag.core.IDagBuilder;
import com.brivazo.algo.taichi.dag.core.IDagValidator;
import com.brivazo.algo.taichi.dag.core.exception.DagException;
import com.brivazo.algo.taichi.dag.core.validator.ChoiceNodeCannotBeEndValidator;
import com.brivazo.algo.taichi.dag.core.validator.CyclicDagValidator;

public class DefaultDagBuilder<NodeContext, Result> extends AbstractBasicDagBuilder<NodeContext, Result> implements IDagBuilder<NodeContext, Result> {

    private final DagContext<NodeContext, Result> dagContext;

    public DefaultDagBuilder(DagContext<NodeContext, Result> dagContext) {
        this.dagContext = dagContext;
        // Each new builder adds both validators again, so a context passed to two builders holds
        // each validator twice.
        this.dagContext.addDagValidator(new CyclicDagValidator<>());
        this.dagContext.addDagValidator(new ChoiceNodeCannotBeEndValidator<>());
    }

    @Override
    public IDag<NodeContext, Result> build(String id) {
        // An empty builder returns null without checking the id.
        if (nodes.isEmpty()) {
            return null;
        }

        if (id == null || id.trim().isEmpty()) {
            throw DagException.of("Must specify a dag id!");
        }

        DefaultDag<NodeContext, Result> dag = DefaultDag.of(id, dagContext, nodes);

        for (IDagValidator<NodeContext, Result> validator : dagContext.getDagValidators()) {
            validator.validate(dag);
        }

        return dag;
    }

}
