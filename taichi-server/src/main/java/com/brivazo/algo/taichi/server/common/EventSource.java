/*
 * Pairs a changed data item with the kind of change applied.
 */
package com.brivazo.algo.taichi.server.common;

public interface EventSource<Event, EventType> {

    public Event getEvent();

    public EventType getEventType();

}
