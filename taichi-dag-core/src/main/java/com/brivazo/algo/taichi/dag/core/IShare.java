/*
 * Exposes one object through share(); IDagNode extends this interface.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IShare {

    Object share();
}
