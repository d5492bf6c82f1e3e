package com.brivazo.algo.taichi.abtest.core.repository;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
 * 实验场景
 */
@Data
public class AbTestScene extends BaseInfo {

    private long id;

    private String name;

    private String groupName;

    private String desc;

    private JSONObject config;

    private JSONObject regionSegmentationConfig;

}
