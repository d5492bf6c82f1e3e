/*
 * Abstract base that fixes the generic node-task types to TaichiContext for input and TaichiResult
 * for output, so the operators below only implement execute against the shared context.
 */
package com.brivazo.algo.taichi.sdk.operator;

import com.brivazo.algo.taichi.dag.core.domain.AbstractNodeTaskSync;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;

public abstract class CommonOperatorSync extends AbstractNodeTaskSync<TaichiContext, TaichiResult> {
}
