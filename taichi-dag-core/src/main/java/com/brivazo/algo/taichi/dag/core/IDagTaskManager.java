/*
 * An Executor that can also run a command after a delay, returning a ScheduledFuture, and can be
 * shut down.
 */
package com.brivazo.algo.taichi.dag.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface IDagTaskManager extends Executor {

    ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);

    void shutdown();
}
