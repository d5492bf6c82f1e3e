/*
 * Base class for node functions that run only synchronously. isAsync reports false and
 * executeAsync throws UnsupportedOperationException, so subclasses supply execute.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.INodeFunction;

import java.util.concurrent.CompletableFuture;

/**
 * @class: AbstractNodeFunctionSync
 * @descrption: 同步 Node Function 简化实现
 */
public abstract class AbstractNodeFunctionSync<NodeContext, T> implements INodeFunction<NodeContext, T> {

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public CompletableFuture<T> executeAsync(NodeContext nodeContext) {
        throw new UnsupportedOperationException();
    }
}
