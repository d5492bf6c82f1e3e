/*
 * Runs dag tasks on a dag thread pool and delayed tasks on a separate scheduled pool. Each
 * instance creates its own two pools, and shutdown stops both of them.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagTaskManager;
import com.brivazo.algo.taichi.dag.core.util.ThreadPoolUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DefaultDagTaskManager implements IDagTaskManager {

    /**
     * Always two threads, whichever constructor is used. Only the dag pool size can be configured.
     */
    private final ScheduledExecutorService scheduledThreadPool = ThreadPoolUtil.newScheduledThreadPool(2);

    private final ExecutorService es;

    public DefaultDagTaskManager() {
        // The default dag pool size is 4.
        this.es = ThreadPoolUtil.newDagThreadPool(4);
    }

    public DefaultDagTaskManager(int poolSize) {
        this.es = ThreadPoolUtil.newDagThreadPool(poolSize);
    }

    public DefaultDagTaskManager(int poolSize, int queueSize) {
        this.es = ThreadPoolUtil.newDagThreadPool(poolSize, queueSize);
    }

    @Override
    public void execute(Runnable command) {
        es.execute(command);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduledThreadPool.schedule(command, delay, unit);
    }

    @Override
    public void shutdown() {
        // ExecutorService.shutdown stops new submissions but lets queued and running tasks finish.
        // After this, execute and schedule reject tasks.
        es.shutdown();
        scheduledThreadPool.shutdown();
    }

}
