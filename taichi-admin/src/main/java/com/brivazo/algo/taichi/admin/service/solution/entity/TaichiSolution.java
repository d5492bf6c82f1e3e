package com.brivazo.algo.taichi.admin.service.solution.entity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * solution: config is the DAG JSON text read by the server's DagJsonBuilder.
 */
@Data
@Entity
public class TaichiSolution {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    private String config;

    private String status;

    private int updated;

    /**
     * The server's SolutionManager reads name and config.
     */
    public String toPublishString() {
        return JSONObject.toJSONString(this);
    }
}
