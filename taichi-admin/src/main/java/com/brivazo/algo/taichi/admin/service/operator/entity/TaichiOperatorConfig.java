package com.brivazo.algo.taichi.admin.service.operator.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * 算子参数: one named setting (configKey) of an operator; config is a JSON object kept as text.
 */
@Data
@Entity
public class TaichiOperatorConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String operatorName;

    private String configKey;

    private String config;

    private String status;

    private int updated;

    /**
     * The server's OperatorManager reads operatorName, configKey and config (parsed again as
     * JSON).
     */
    public String toPublishString() {
        return JSONObject.toJSONString(this);
    }
}
