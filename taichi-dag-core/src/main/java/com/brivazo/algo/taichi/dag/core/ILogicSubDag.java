/*
 * Sub-dag type; it adds no members of its own to IBasicDag.
 */
package com.brivazo.algo.taichi.dag.core;

public interface ILogicSubDag<NodeContext, Result> extends IBasicDag<NodeContext, Result> {

}
