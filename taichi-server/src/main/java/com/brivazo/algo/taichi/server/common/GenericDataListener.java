/*
 * Receives provider change events; subscribe registers this listener with the given provider.
 */
package com.brivazo.algo.taichi.server.common;

public interface GenericDataListener<Data, EventType> {

    public void onChange(EventSource<Data, EventType> changeEvent);

    default void subscribe(GenericDataProvider<Data, EventType> dataProvider) {
        dataProvider.addListener(this);
    }

}
