/*
 * Derives a Result from a node context through a single extract call.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IResultExtractor<NodeContext, Result> {

    Result extract(NodeContext context);
}
