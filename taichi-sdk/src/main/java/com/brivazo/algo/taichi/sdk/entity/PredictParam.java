package com.brivazo.algo.taichi.sdk.entity;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * The body sent to the gpu predict service, serialized as JSON.
 */
@Data
public class PredictParam {

    private String modelName;

    // one feature map per instance to score
    private List<Map<String, Object>> instances;

}
