/*
 * Package-private holder of recalled vector ids and their query distances.
 */
package com.brivazo.algo.taichi.sdk.entity;

import lombok.Data;

import java.util.List;

@Data
class FaissValue {

    // 描述召回向量与查询向量之间的距离
    private List<Double> distances;

    // 召回向量在引擎中id
    private List<Long> indices;

}
