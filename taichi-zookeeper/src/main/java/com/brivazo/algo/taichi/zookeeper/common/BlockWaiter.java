/*
 * Lets threads block until a one-time release happens, with an optional timeout. Waiters call
 * blockUntilUpdated, which waits on a private lock while the update flag is false. Subclasses call
 * releaseBlock, which sets the flag and wakes every waiter unless checkBlock says to keep
 * blocking. The flag is never cleared here, so after a release every later wait returns true at
 * once.
 */
package com.brivazo.algo.taichi.zookeeper.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockWaiter {
    private static final Logger log = LoggerFactory.getLogger(BlockWaiter.class);

    private final Object lock = new Object();
    private boolean update;

    protected abstract boolean checkBlock();

    /**
     * A limit of zero or less means waiting with no timeout. Returns true once released, and false
     * on timeout or interruption. The loop re-checks the flag after every wakeup, so a spurious
     * wakeup just waits again.
     */
    public boolean blockUntilUpdated(long maxWaitTimeMs) {
        long startTime = System.currentTimeMillis();
        boolean hasMaxWait = maxWaitTimeMs > 0;
        maxWaitTimeMs = hasMaxWait ? maxWaitTimeMs : 0;

        synchronized (lock) {
            try {
                while (!update) {
                    if (hasMaxWait) {
                        // The remaining time is recomputed after each wakeup: with a 500 ms limit
                        // and a wakeup after 200 ms, the next wait is 300 ms.
                        long waitTime = maxWaitTimeMs - (System.currentTimeMillis() - startTime);
                        if (waitTime <= 0) { // Has been waiting too long
                            return update;
                        } else {
                            lock.wait(waitTime);
                        }
                    } else {
                        lock.wait();
                    }
                    log.info("block-waitTime(ms)#{}, maxWaitTime(ms)#{}", (System.currentTimeMillis() - startTime), maxWaitTimeMs);
                }
                return true;
            } catch (InterruptedException e) {
                log.warn("blockUntilUpdated maxWaitTimeMs#{}", maxWaitTimeMs, e);
                // Restores the interrupt status that wait cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public boolean blockUntilUpdated() {
        return blockUntilUpdated(-1);
    }

    protected void releaseBlock() {
        synchronized (lock) {
            if (update) {
                return;
            }
            // A true result keeps waiters blocked, and a later call can still release them.
            if (checkBlock()) {
                return;
            } else {
                update = true;
                lock.notifyAll();
                log.info("release block");
            }
        }
    }
}
