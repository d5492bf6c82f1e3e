/*
 * Base provider that keeps listeners keyed by identity hash code and passes each change event to
 * every one of them, leaving getAll to subclasses.
 */
package com.brivazo.algo.taichi.server.common;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDataProvider<Data> implements GenericDataProvider<Data, EventType> {

    protected final Map<Integer, GenericDataListener<Data, EventType>> listenerMap = new HashMap<>();


    @Override
    public void addListener(GenericDataListener<Data, EventType> listener) {
        if (listener == null) {
            return;
        }
        // Re-adding the same instance keeps a single entry; null is ignored.
        listenerMap.put(System.identityHashCode(listener), listener);
    }

    @Override
    public void removeListener(GenericDataListener<Data, EventType> listener) {
        if (listener == null) {
            return;
        }
        // The two-argument remove deletes only while the key still maps to this exact listener.
        listenerMap.remove(System.identityHashCode(listener), listener);
    }

    @Override
    public void emitChange(EventSource<Data, EventType> changeEvent) {
        for (GenericDataListener<Data, EventType> listener : listenerMap.values()) {
            // A throwing listener's error goes to the hook and the loop moves on; the default hook
            // discards it.
            try {
                listener.onChange(changeEvent);
            } catch(Throwable t) {
                onEmitChangeFailed(t);
            }
        }
    }

    protected void onEmitChangeFailed(Throwable t) {
    }

}
