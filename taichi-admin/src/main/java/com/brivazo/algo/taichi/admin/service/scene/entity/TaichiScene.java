package com.brivazo.algo.taichi.admin.service.scene.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * 场景. segmentationType and segmentationConfig (JSON text) seed the default A/B region of the
 * scene.
 */
@Data
@Entity
public class TaichiScene {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    private String description;

    private String creater;

    private int segmentationType;

    private String segmentationConfig;

    private String status;

    private int updated;

    /**
     * The server's SceneManager reads name (and sceneType, absent here, so "ab").
     */
    public String toPublishString() {
        return JSONObject.toJSONString(this);
    }
}
