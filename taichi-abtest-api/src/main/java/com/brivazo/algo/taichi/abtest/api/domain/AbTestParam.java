/*
 * Request fields for AbTestService.getAbTestExperiment; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.brivazo.algo.taichi.abtest.api.domain;

import lombok.Data;

/**
 * A/B Test 请求参数.
 */
@Data
public class AbTestParam {

    private String scene;

    private String regionTag;

    private String uuid;

    private String did;

    /**
     * Primitive long, so an unset uid reads as 0, never null.
     */
    private long uid;
}
