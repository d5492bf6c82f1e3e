/*
 * Records timing for one dag run: the dag id and start time set by DefaultDag.executeAsync, an end
 * time read from the wall clock, and per-node start and end times in a concurrent map keyed by
 * node id. A node's end is recorded only if its start was recorded first. A second start for the
 * same id replaces the entry and drops its earlier times.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagMetrics;
import com.brivazo.algo.taichi.dag.core.IDagNodeMetricsView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDagMetrics implements IDagMetrics {

    private String dagId;

    private long startTime;

    private long endTime;

    /**
     * Concurrent because node marks can arrive from several pool threads at once.
     * ConcurrentHashMap rejects a null node id with a NullPointerException.
     */
    private final Map<String, DefaultDagNodeMetrics> dagNodeMetricsMap = new ConcurrentHashMap<>();

    @Override
    public boolean isRecordEnabled() {
        return true;
    }

    @Override
    public String dagId() {
        return dagId;
    }

    @Override
    public long startTime() {
        return startTime;
    }

    @Override
    public long endTime() {
        return endTime;
    }

    @Override
    public Map<String, ? extends IDagNodeMetricsView> dagNodeDebugMetricsMap() {
        // Returns the live map, so entries added later show up in the returned view.
        return dagNodeMetricsMap;
    }

    @Override
    public void setDagId(String dagId) {
        this.dagId = dagId;
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void markEndTime() {
        // Milliseconds since the epoch. endTime stays 0 until this is called.
        this.endTime = System.currentTimeMillis();
    }

    @Override
    public void markDagNodeStart(String dagNodeId) {
        DefaultDagNodeMetrics defaultDagNodeMetrics = new DefaultDagNodeMetrics();
        defaultDagNodeMetrics.setStartTime(System.currentTimeMillis());
        dagNodeMetricsMap.put(dagNodeId, defaultDagNodeMetrics);
    }

    @Override
    public void markDagNodeEnd(String dagNodeId) {
        // A node with no recorded start is ignored rather than given an end-only entry.
        DefaultDagNodeMetrics defaultDagNodeMetrics = dagNodeMetricsMap.get(dagNodeId);
        if (defaultDagNodeMetrics != null) {
            defaultDagNodeMetrics.setEndTime(System.currentTimeMillis());
        }
    }

    @Override
    public String toString() {
        return "DefaultDagMetrics(dagId=" + this.dagId + ", startTime=" + this.startTime + ", endTime=" + this.endTime + ", dagNodeMetricsMap=" + this.dagNodeMetricsMap + ")";
    }

}
