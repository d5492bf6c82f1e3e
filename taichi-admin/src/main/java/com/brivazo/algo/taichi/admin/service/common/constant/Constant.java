/*
 * Holds string constants shared across the admin service.
 */
package com.brivazo.algo.taichi.admin.service.common.constant;

public class Constant {

    public static final String DEFAULT_ABGROUP = "taichi";
}
