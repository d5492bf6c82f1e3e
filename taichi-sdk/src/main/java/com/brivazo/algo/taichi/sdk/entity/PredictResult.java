package com.brivazo.algo.taichi.sdk.entity;

import lombok.Data;

import java.util.List;

/**
 * The answer of the gpu predict service, parsed from JSON.
 */
@Data
public class PredictResult {

    // one score per sent instance, in order
    private List<Double> predictions;

}
