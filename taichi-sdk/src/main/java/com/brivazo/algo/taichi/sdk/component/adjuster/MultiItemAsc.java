/*
 * Keys a MultiNodeAsc node by Long item id plus varargs scores; getItemId returns that key.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster;

import lombok.Data;

@Data
public class MultiItemAsc<E> extends MultiNodeAsc<Long, E> {

    public MultiItemAsc(Long itemId, double... scores) {
        super(itemId, scores);
    }

    public Long getItemId() {
        return getKey();
    }
}
