/*
 * Base class for node functions that run only asynchronously. isAsync reports true and the
 * blocking execute throws UnsupportedOperationException, so subclasses supply executeAsync.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.INodeFunction;

/**
 * @class: AbstractNodeFunctionASync
 * @descrption: 异步 Node Function 简化实现
 */
public abstract class AbstractNodeFunctionASync<NodeContext, T> implements INodeFunction<NodeContext, T> {

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public T execute(NodeContext nodeContext) throws Exception {
        throw new UnsupportedOperationException();
    }
}
