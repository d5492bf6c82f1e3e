/*
 * Creates executors for DAG work: a scheduled pool and fixed-size worker pools, with one shared
 * thread factory per kind and one shared rejection handler. A worker task refused when the queue
 * is full and every thread is busy raises a DagException in the submitting thread.
 */
package com.brivazo.algo.taichi.dag.core.util;

import com.brivazo.algo.taichi.dag.core.exception.DagException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ThreadPoolUtil {

  private static final ScheduleThreadFactory SCHEDULE_THREAD_FACTORY = new ScheduleThreadFactory();

  private static final DagThreadFactory DAG_THREAD_FACTORY = new DagThreadFactory();

  private static final RejectTaskHandler REJECT_TASK_HANDLER = new RejectTaskHandler();

  /**
   * Return a new scheduled thread pool
   * @param corePoolSize pool size
   */
  public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize) {
    return new ScheduledThreadPoolExecutor(corePoolSize, SCHEDULE_THREAD_FACTORY);
  }

  public static ExecutorService newDagThreadPool(int poolSize) {
    return newDagThreadPool(poolSize, 1000);
  }

  public static ExecutorService newDagThreadPool(int poolSize, int queueSize) {
    // Core and maximum size are equal and keep-alive is zero, so the pool keeps exactly poolSize
    // threads; with poolSize 4 and queueSize 1000, the 1005th task outstanding at once is
    // rejected.
    return new ThreadPoolExecutor(poolSize, poolSize,
            0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queueSize),
            DAG_THREAD_FACTORY, REJECT_TASK_HANDLER);
  }

  static class ScheduleThreadFactory implements ThreadFactory {
    /**
     * The counter is static and the factory shared, so thread numbers keep rising across all pools
     * created here, giving dag-schedule-0, dag-schedule-1 and so on.
     */
    private static final AtomicLong cnt = new AtomicLong(0);

    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setName("dag-schedule-" + cnt.getAndIncrement());
      // Threads are non-daemon, so the JVM does not exit on its own while a pool created here is
      // still running.
      thread.setDaemon(false);
      thread.setPriority(Thread.MAX_PRIORITY);
      return thread;
    }
  }

  static class DagThreadFactory implements ThreadFactory {
    private static final AtomicLong cnt = new AtomicLong(0);

    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      thread.setName("dag-worker-" + cnt.getAndIncrement());
      thread.setDaemon(false);
      return thread;
    }
  }

  public static class RejectTaskHandler implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
      throw DagException.of("Task " + r.toString() +
              " rejected from " +
              e.toString());
    }
  }
}
