/*
 * Vector search request carrying index name, result count k and query vector; Lombok generates
 * accessors.
 */
package com.brivazo.algo.taichi.sdk.entity;

import lombok.Data;

import java.util.List;

@Data
public class FaissParam {

    // 查询的向量索引
    private String index;

    // 召回k个向量
    private int k;

    // 查询向量
    private List<Double> vector;

}
