package com.brivazo.algo.taichi.sdk.enums;

/**
 * The business part of a metric name.
 */
public enum MetricBizType {
    OPERATOR("operator"),
    Scene("scene");

    private final String name;

    MetricBizType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
