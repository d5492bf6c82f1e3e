/*
 * A computation over a node context that yields a value, either directly from execute, which may
 * throw, or as a CompletableFuture.
 */
package com.brivazo.algo.taichi.dag.core;

import java.util.concurrent.CompletableFuture;

/**
 * Wait for result
 */
public interface INodeFunction<NodeContext, T> {

    boolean isAsync();

    T execute(NodeContext nodeContext) throws Exception;

    CompletableFuture<T> executeAsync(NodeContext nodeContext);
}
