package com.brivazo.algo.taichi.sdk.entity;

import lombok.Data;

/**
 * The model name travels in the URL; only the request is sent as the JSON body.
 */
@Data
public class Ses3PredictParam {

    private String modelName;

    private Object request;

}
