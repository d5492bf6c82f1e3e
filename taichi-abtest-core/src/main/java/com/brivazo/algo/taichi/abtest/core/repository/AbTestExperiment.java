package com.brivazo.algo.taichi.abtest.core.repository;

import lombok.Data;

/**
 * 实验
 */
@Data
public class AbTestExperiment extends BaseInfo {

    private long id;

    private String name;

    private String sceneName;

    private String regionName;

    private String description;

    /**
     * JSON text, handed on as is; its "solution" names the solution to run.
     */
    private String config;

    /**
     * A bucket interval such as "[1,50]" for hash split, or the uuid characters such as "a,b,c"
     * for uuid split.
     */
    private String segmentationRule;

    private int isDefault;

}
