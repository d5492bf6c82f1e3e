/*
 * Read-only view of one dag run's metrics: its id, start and end times, a record-enabled flag, and
 * per-node metrics keyed by string.
 */
package com.brivazo.algo.taichi.dag.core;

import java.util.Map;

public interface IDagMetricsView {

    boolean isRecordEnabled();

    String dagId();

    long startTime();
    
    long endTime();

    Map<String, ? extends IDagNodeMetricsView> dagNodeDebugMetricsMap();
}
