/*
 * Two kinds of change event: a value was modified or deleted.
 */
package com.brivazo.algo.taichi.publish.domain;

/**
 * 事件类型
 */
public enum EventType {
    MODIFIED,
    DELETED;
}
