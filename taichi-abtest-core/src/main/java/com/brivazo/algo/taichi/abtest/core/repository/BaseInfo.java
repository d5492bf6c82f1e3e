/*
 * Holds the audit and lifecycle fields that repository records inherit.
 */
package com.brivazo.algo.taichi.abtest.core.repository;

import lombok.Data;

@Data
public class BaseInfo {

    private String creater;
    private String status;

    private long created;
    private long updated;
    private int isDeleted;

}
