/*
 * Business type names used as publish header type names; OperatorConfigPublishAction uses
 * operatorConfig, while OperatorPublishAction takes its type from the context instead.
 */
package com.brivazo.algo.taichi.admin.service.common.publish.constant;

public class Business {
    public static final String ABTEST_SCENE = "abtestScene";
    public static final String ABTEST_REGION = "abtestRegion";
    public static final String ABTEST_EXPT = "abtestExpt";
    public static final String OPERATOR = "operator";
    public static final String OPERATOR_CONFIG = "operatorConfig";
    public static final String SCENE = "scene";
    public static final String SOLUTION = "solution";
}
