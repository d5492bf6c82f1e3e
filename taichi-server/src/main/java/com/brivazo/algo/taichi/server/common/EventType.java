/*
 * Kinds of change a provider reports to listeners: add, update, delete.
 */
package com.brivazo.algo.taichi.server.common;

public enum EventType {

    ADDED, UPDATED, DELETED;

}
