/*
 * Pairs one event with its event type behind the EventSource interface; instances come only from
 * the static factory, and each getter returns the value given to it.
 */
package com.brivazo.algo.taichi.server.common;

/**
 * Immutable holder: both fields are final and set only by the private constructor.
 */
public class SimpleEventSource<Event, EventType> implements EventSource<Event, EventType> {

    private final Event event;
    private final EventType eventType;


    private SimpleEventSource(Event event, EventType eventType) {
        this.event = event;
        this.eventType = eventType;
    }

    /**
     * Stores both arguments as given, nulls included.
     */
    public static <Event, EventType> SimpleEventSource<Event, EventType> of(Event event, EventType eventType) {
        return new SimpleEventSource<>(event, eventType);
    }

    @Override
    public Event getEvent() {
        return event;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }
}
