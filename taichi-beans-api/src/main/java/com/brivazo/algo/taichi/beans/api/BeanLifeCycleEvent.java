/*
 * Names the three lifecycle events passed to IBeanEventListener.onEvent.
 */
package com.brivazo.algo.taichi.beans.api;

public enum BeanLifeCycleEvent {
    CREATED,
    UPDATED,
    DELETED
}
