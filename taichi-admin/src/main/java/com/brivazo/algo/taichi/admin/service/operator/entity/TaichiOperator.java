package com.brivazo.algo.taichi.admin.service.operator.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * 算子: the operator package the servers build from source, found by its main class at a git
 * commit.
 */
@Data
@Entity
public class TaichiOperator {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    private String mainClassName;

    private String commit;

    private String status;

    private int updated;

    /**
     * The server's OperatorManager reads name, mainClassName and commit.
     */
    public String toPublishString() {
        return JSONObject.toJSONString(this);
    }
}
