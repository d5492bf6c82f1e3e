package com.quarafen.global.orca.common.sentry.util;

/**
 * What a time slice yields when it is consumed: the aggregated value and the number of puts.
 */
public class ReturnValue {
    private long value;
    private long count;

    public ReturnValue(long value, long count) {
        this.value = value;
        this.count = count;
    }

    public void addValue(long value) {
        this.value += value;
    }

    public void addCount(long count) {
        this.count += count;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }
}
