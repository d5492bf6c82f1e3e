package com.brivazo.algo.taichi.admin.service.abtest.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A/B region of a scene, written to <root>/<scene>/<region> by AbRegionPublishAction.
 * segmentationType 0 is hash and 1 is uuid; segmentationConfig is JSON text such as
 * {"hashTotalBucket":100} or {"uuidShuntPosition":1}.
 */
@Data
@Entity
public class AbTestRegion {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    private String sceneName;

    private String groupName;

    private String regionRule;

    private String description;

    private Integer segmentationType;

    private String segmentationConfig;

    private int isDefault;

    private String creater;

    private String status;

    private int updated;

    /**
     * Read by the A/B system's Region, which needs segmentationConfig as a JSON object.
     */
    public String toPublishString() {
        JSONObject ret = (JSONObject) JSONObject.toJSON(this);
        ret.put("desc", description);
        ret.put("segmentationConfig", JSONObject.parseObject(segmentationConfig));
        return ret.toJSONString();
    }
}
