package com.brivazo.algo.taichi.sdk.enums;

/**
 * The measured part of a metric name.
 */
public enum MetricEnums {
    QPS("qps"),
    RT("rt"),
    ERROR("error");

    private final String name;

    MetricEnums(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
