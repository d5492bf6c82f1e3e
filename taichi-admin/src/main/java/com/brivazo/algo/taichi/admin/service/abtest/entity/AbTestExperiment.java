package com.brivazo.algo.taichi.admin.service.abtest.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A/B experiment of a region, written to <root>/<scene>/<region>/<experiment> by
 * AbExptPublishAction. config is JSON text whose "solution" names the solution to run;
 * segmentationRule is the bucket interval (hash) or the uuid characters (uuid) it takes.
 */
@Data
@Entity
public class AbTestExperiment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String regionName;

    private String sceneName;

    private String groupName;

    private String description;

    private String config;

    private String segmentationRule;

    private int isDefault;

    private String creater;

    private String status;

    private int updated;

    /**
     * Read by the A/B system's Experiment: id, name, config, isDefault and segmentationRule; the
     * description goes out as desc.
     */
    public String toPublishString() {
        JSONObject ret = (JSONObject) JSONObject.toJSON(this);
        ret.put("desc", description);
        return ret.toJSONString();
    }
}
