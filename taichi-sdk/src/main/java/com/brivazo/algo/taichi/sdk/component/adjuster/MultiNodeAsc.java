package com.brivazo.algo.taichi.sdk.component.adjuster;

import lombok.Getter;

/**
 * A node identified by its key that carries several scores.
 */
public class MultiNodeAsc<K, E> {

    @Getter
    private final K key;

    private final double[] scores;

    public MultiNodeAsc(K key, double... scores) {
        this.key = key;
        this.scores = scores;
    }
}
