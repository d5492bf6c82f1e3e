/*
 * Pairs a timestamp with a value rounded to two decimals, kept as BigDecimal so the stored figure
 * is exact after rounding.
 */
package com.quarafen.global.orca.common.sentry.type;

import java.math.BigDecimal;

public class MetricValue {
    private long timestamp;
    private BigDecimal value;

    public MetricValue(long timestamp, double value) {
        this.timestamp = timestamp;
        // Rounds the exact binary value of the double half down; for example 1.125 becomes 1.12,
        // and 1.126 becomes 1.13.
        this.value = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_DOWN);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BigDecimal getValue() {
        return value;
    }
}
