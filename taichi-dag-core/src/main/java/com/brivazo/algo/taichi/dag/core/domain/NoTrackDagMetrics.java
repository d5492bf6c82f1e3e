/*
 * A stateless metrics sink that records nothing. Every setter and mark method is a no-op, and the
 * getters return null or 0. isRecordEnabled returns false so callers can tell that nothing is
 * tracked.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagMetrics;
import com.brivazo.algo.taichi.dag.core.IDagNodeMetricsView;

import java.util.Map;

public class NoTrackDagMetrics implements IDagMetrics {

    /**
     * A single instance serves every dag, since it holds no state.
     */
    public static final NoTrackDagMetrics INSTANCE = new NoTrackDagMetrics();

    private NoTrackDagMetrics() {
    }

    @Override
    public boolean isRecordEnabled() {
        return false;
    }

    @Override
    public String dagId() {
        return null;
    }

    @Override
    public long startTime() {
        return 0;
    }

    @Override
    public long endTime() {
        return 0;
    }

    @Override
    public Map<String, ? extends IDagNodeMetricsView> dagNodeDebugMetricsMap() {
        // Returns null rather than an empty map, so callers must check before iterating.
        return null;
    }

    @Override
    public void setDagId(String dagId) {
    }

    @Override
    public void setStartTime(long startTime) {
    }

    @Override
    public void markEndTime() {
    }

    @Override
    public void markDagNodeStart(String dagNodeId) {
    }

    @Override
    public void markDagNodeEnd(String dagNodeId) {
    }

    @Override
    public String toString() {
        return "NoTrackDagMetrics";
    }

}
