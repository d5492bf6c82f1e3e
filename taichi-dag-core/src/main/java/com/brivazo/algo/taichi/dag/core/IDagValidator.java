/*
 * Checks a whole IBasicDag and reports any rule it breaks by throwing DagException.
 */
package com.brivazo.algo.taichi.dag.core;

import com.brivazo.algo.taichi.dag.core.exception.DagException;

public interface IDagValidator<NodeContext, Result> {

    void validate(IBasicDag<NodeContext, Result> dag) throws DagException;
}
