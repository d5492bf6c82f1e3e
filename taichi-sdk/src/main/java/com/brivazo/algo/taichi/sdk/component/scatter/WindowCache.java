/*
 * Tracks the most recently placed values for Scatter. It keeps a sliding queue of the last
 * windowWidth values with a per-value occurrence count, plus the last value and the length of its
 * current run. insert updates both. checkIn reports whether a value would conflict, and checkOut
 * whether it is free to place.
 */
package com.brivazo.algo.taichi.sdk.component.scatter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于打散窗口缓存
 *
 * @param <T>
 */
public class WindowCache<T> {

    private final static Logger log = LoggerFactory.getLogger(WindowCache.class);

    /**
     * Mutable holder, so a count can change in place without putting it back into the map.
     */
    class Count {
        int count;

        Count(int count) {
            this.count = count;
        }
    }

    /**
     * Occurrences of each value currently in windowQueue. Counts drop to zero rather than being
     * removed.
     */
    private Map<T, WindowCache<T>.Count> countMap;
    private Queue<T> windowQueue;

    /**
     * At 1 or below, no queue or counts are kept, so only lastGroup decides conflicts.
     */
    private int windowWidth;
    private T lastGroup;
    private int groupSize;

    public WindowCache(int windowWidth) {
        this.countMap = new HashMap<T, WindowCache<T>.Count>();
        this.windowQueue = new LinkedList<T>();
        this.windowWidth = windowWidth;
    }

    private void inc(T key) {
        WindowCache<T>.Count count = countMap.get(key);
        if (null == count) {
            count = new Count(1);
            countMap.put(key, count);
        } else {
            count.count++;
        }
    }

    private void desc(T key) {
        WindowCache<T>.Count count = countMap.get(key);
        if (null == count) {
            count = new Count(-1);
            countMap.put(key, count);
        } else {
            count.count--;
        }

    }

    public void insert(T key) {
        // Adds the key to the window and evicts the oldest entry once the queue exceeds
        // windowWidth. With width 2, inserting A, B, C leaves B and C in the queue and A's count
        // at 0.
        if (windowWidth > 1) {
            inc(key);

            windowQueue.offer(key);
            if (windowQueue.size() > windowWidth) {
                desc(windowQueue.poll());
            }
        }

        // Extends the run when the key repeats the last one, otherwise starts a new run of 1. Keys
        // are compared with equals, so a null key throws.
        if (key.equals(lastGroup)) {
            groupSize++;
        } else {
            groupSize = 1;
        }

        lastGroup = key;
    }

    public boolean checkIn(T key) {
        if (key.equals(lastGroup)) {
            return true;
        }

        if (windowWidth > 1) {
            WindowCache<T>.Count count = countMap.get(key);
            return (null != count && count.count > 0);
        } else {
            return false;
        }
    }

    /**
     * For non-null keys, returns the exact opposite of checkIn.
     */
    public boolean checkOut(T key) {
        if (key.equals(lastGroup)) {
            return false;
        }

        if (windowWidth > 1) {
            WindowCache<T>.Count count = countMap.get(key);
            return (null == count || count.count <= 0);
        } else {
            return true;
        }
    }

    public T getLastGroup() {
        return lastGroup;
    }

    public int getGroupSize() {
        return groupSize;
    }
}
