/*
 * Read-only view of a single node's recorded start and end times.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IDagNodeMetricsView {

    long startTime();

    long endTime();
}
