package com.brivazo.algo.taichi.admin.service.abtest.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A/B scene, written to <root>/<scene> by AbScenePublishAction.
 */
@Data
@Entity
public class AbTestScene {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    private String groupName;

    private String description;

    private String config;

    private String regionSegmentationConfig;

    private String creater;

    private String status;

    private int updated;

    /**
     * Read by the A/B system's Scene; the JSON texts go out as objects, the description as desc.
     */
    public String toPublishString() {
        JSONObject ret = (JSONObject) JSONObject.toJSON(this);
        ret.put("desc", description);
        ret.put("config", JSONObject.parseObject(config));
        ret.put("regionSegmentationConfig", JSONObject.parseObject(regionSegmentationConfig));
        return ret.toJSONString();
    }
}
