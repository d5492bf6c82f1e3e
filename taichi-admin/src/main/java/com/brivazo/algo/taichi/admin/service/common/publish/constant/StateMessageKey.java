/*
 * Constant string keys for ids, business, username and comment, each equal to its own lowercase
 * name.
 */
package com.brivazo.algo.taichi.admin.service.common.publish.constant;

public class StateMessageKey {
    public static final String IDS = "ids";
    public static final String BUSINESS = "business";
    public static final String USERNAME = "username";
    public static final String COMMENT = "comment";
}
