/*
 * Holds one sampled value with its second-level timestamp and the collector it came from, which
 * later supplies the metric name, tags and collector type. The metric is kept as an index into the
 * shared TagKvDict, so getMetric resolves it back to text on each call.
 */
package com.quarafen.global.orca.common.sentry.type;

import com.quarafen.global.orca.common.sentry.collector.impl.BaseCollectorImpl;
import com.quarafen.global.orca.common.sentry.util.TagKvDict;
import com.quarafen.global.orca.common.sentry.util.Util;

import java.util.Map;

public class Dpoint {
    private BaseCollectorImpl collector;
    private double value;
    /**
     * Stored as int, so a long passed to the second constructor is narrowed by a plain cast and
     * high bits are dropped.
     */
    private int timestamp;


    public Dpoint(BaseCollectorImpl collector, double value) {
        this.collector = collector;
        this.value = value;
        this.timestamp = Util.getNowTime();
    }

    public Dpoint(BaseCollectorImpl collector, double value, long timestamp) {
        this.collector = collector;
        this.value = value;
        this.timestamp = (int) timestamp;
    }

    public String getMetric() {
        // The collector holds the metric as a dictionary index; this returns null if the index is
        // zero or below or was never registered.
        return TagKvDict.getInstance().getStringByIndex(collector.getMetric());
    }

    public Map<String, String> getTags() {
        // Builds a new map on each call from the collector's interned tags, dropping any pair
        // whose key or value was empty.
        return collector.getTags().toMap();
    }

    public double getValue() {
        return value;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public CollectorType getCollectorType(){
        return collector.getCollectorType();
    }

    @Override
    public String toString() {
        // Prints the numeric metric index rather than the resolved name.
        return "Dpoint{" +
                "metric=" + collector.getMetric() +
                ", value=" + value +
                ", timestamp=" + timestamp +
                '}';
    }
}
