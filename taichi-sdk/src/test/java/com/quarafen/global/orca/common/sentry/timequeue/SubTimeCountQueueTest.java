/*
 * Checks that SubTimeCountQueue, put to from four threads at one second key, counts every Put made
 * and keeps the value of the Put that came last, read back by one Consume of that key.
 */
package com.quarafen.global.orca.common.sentry.timequeue;

import com.quarafen.global.orca.common.sentry.util.ReturnValue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SubTimeCountQueueTest {

    @Test
    void changesPutFromSeveralThreadsAddUpToTheLastValue() throws Exception {
        SubTimeCountQueue queue = new SubTimeCountQueue(1);
        long now = System.currentTimeMillis() / 1000;
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Gives each thread its own range of values, e.g. thread 2 puts 2000000 to 2099999, so
            // no two threads put the same value.
            long first = t * 1000000L;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 100000; i++) {
                    queue.Put(now, first + i);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Runs only after every join, so 7 is surely the last value put; the expected count is 4 ×
        // 100000 + 1 = 400001.
        queue.Put(now, 7);

        ReturnValue slot = queue.Consume(now);
        assertEquals(400001, slot.getCount());
        assertEquals(7, slot.getValue());
    }
}
