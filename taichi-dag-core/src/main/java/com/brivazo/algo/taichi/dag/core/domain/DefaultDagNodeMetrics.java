/*
 * Mutable timing record for one node. Values go in through the two setters, and
 * IDagNodeMetricsView exposes only the getters. Both fields start at 0, so a reading of 0 means
 * that mark was never set.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagNodeMetricsView;

/**
 * Start and end time of one dag node's run, as System.currentTimeMillis() values; 0 until marked.
 */
public class DefaultDagNodeMetrics implements IDagNodeMetricsView {

    private long startTime;

    private long endTime;

    @Override
    public long startTime() {
        return startTime;
    }

    @Override
    public long endTime() {
        return endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "DefaultDagNodeMetrics(startTime=" + this.startTime + ", endTime=" + this.endTime + ")";
    }

}
