package com.brivazo.algo.taichi.abtest.api.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A/B Test 实验：命中的实验及其配置（config 为 JSON 文本，其 solution 指定要执行的方案）.
 */
@Getter
@AllArgsConstructor
public class AbTestExperiment {

    private long id;

    private String name;

    private String config;
}
