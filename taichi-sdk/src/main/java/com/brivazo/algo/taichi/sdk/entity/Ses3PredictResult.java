package com.brivazo.algo.taichi.sdk.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
 * The answer of the ses3 predict service. The header is never null, so a failure can be marked in
 * it.
 */
@Data
public class Ses3PredictResult {

    private JSONObject responseHeader = new JSONObject();

    private JSONObject response;

}
