/*
 * Holds one traffic partition of a scene: its name, an optional rule string, a segmentation
 * setting and config, and a default flag.
 */
package com.brivazo.algo.taichi.abtest.core.repository;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
 * 实验分区
 */
@Data
public class AbTestRegion extends BaseInfo {

    private long id;

    private String name;

    private String sceneName;

    private String regionRule = "";

    private String desc;

    private int segmentationType;

    /**
     * Starts as an empty object rather than null, so callers can read keys before any config is
     * set.
     */
    private JSONObject segmentationConfig = new JSONObject();

    private int isDefault;

}
