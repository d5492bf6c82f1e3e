/*
 * Holds a solution's name, the name of its configuration and the configuration itself, and joins
 * the two names into one identity key.
 */
package com.brivazo.algo.taichi.server.domain;

import com.brivazo.algo.taichi.common.config.ConfigMap;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * solution
 */
@EqualsAndHashCode
@ToString
public class TaichiSolution {
    //solution名称
    private final String solutionName;
    //solution config
    private final String solutionConfigName;
    //config
    private final ConfigMap config;

    /**
     * Values are stored as given, with no checks.
     */
    public static TaichiSolution of(String solutionName, String solutionConfigName, ConfigMap config) {
        return new TaichiSolution(solutionName, solutionConfigName, config);
    }

    /**
     * Joins the two names with '/', e.g. "rank" and "default" give "rank/default"; a null part
     * appears as the text null.
     */
    public String identity() {
        return solutionName + "/" + solutionConfigName;
    }

    public String getSolutionName() {
        return solutionName;
    }

    public String getSolutionConfigName() {
        return solutionConfigName;
    }

    public ConfigMap getConfig() {
        return config;
    }

    private TaichiSolution(String solutionName, String solutionConfigName, ConfigMap config) {
        this.solutionName = solutionName;
        this.solutionConfigName = solutionConfigName;
        this.config = config;
    }
}
