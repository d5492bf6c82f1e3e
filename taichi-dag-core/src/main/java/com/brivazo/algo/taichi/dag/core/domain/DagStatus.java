/*
 * Lifecycle of a DAG run. It moves only forward, from CREATED through READY, SCHEDULE and RUNNING
 * to one of the end states.
 */
package com.brivazo.algo.taichi.dag.core.domain;

/**
 * @class: DagStatus
 * @descrption: DAG运行的状态，只能到下一个状态，不能倒退
 */
public enum DagStatus {
    CREATED,
    // 已经初始化成功
    READY,
    // task 已经安排到执行队列中
    SCHEDULE,
    // dag 执行中
    RUNNING,
    // dag 执行超时
    TIMEOUT,
    CANCELLED,
    FAILED,
    SUCCESS;

    /**
     * Each non-end state allows its next step plus TIMEOUT, CANCELLED or FAILED. End states allow
     * nothing, and a state never changes to itself. Example: RUNNING to SUCCESS is true, but READY
     * to RUNNING is false because SCHEDULE cannot be skipped.
     */
    public boolean canChangeTo(DagStatus another) {
        if (this == another) {
            return false;
        }
        switch (this) {
            case CREATED:
                return another == READY || another == TIMEOUT || another == CANCELLED || another == FAILED;
            case READY:
                return another == SCHEDULE || another == TIMEOUT || another == CANCELLED || another == FAILED;
            case SCHEDULE:
                return another == RUNNING || another == TIMEOUT || another == CANCELLED || another == FAILED;
            case RUNNING:
                return another == SUCCESS || another == TIMEOUT || another == CANCELLED || another == FAILED;
            default:
                return false;
        }
    }
}
