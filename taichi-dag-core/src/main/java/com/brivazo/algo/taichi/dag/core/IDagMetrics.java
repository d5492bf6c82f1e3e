/*
 * Writable side of the metrics view: the dag id, start and end times, and start and end marks for
 * each node id.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IDagMetrics extends IDagMetricsView {

    void setDagId(String dagId);

    void setStartTime(long startTime);

    void markEndTime();

    void markDagNodeStart(String nodeId);

    void markDagNodeEnd(String nodeId);

}
