/*
 * Maps each segmentation kind to its stored integer code: UUID is 1 and HASH is 0.
 */
package com.brivazo.algo.taichi.abtest.core.repository;

public enum  SegmentationType {

    UUID(1), HASH(0);

    private int value = 0;

    SegmentationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
