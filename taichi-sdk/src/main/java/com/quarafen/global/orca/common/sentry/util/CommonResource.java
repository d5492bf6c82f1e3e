/*
 * Owns the process-wide sending machinery, created once and lazily through a holder class. The
 * constructor builds a bounded Dpoint queue, a single-thread scheduler that other components such
 * as Alarm borrow, a fixed pool of send threads, and a default SUM collector feeding the same
 * queue. Each send thread runs a SendTask that loops for its whole life, taking points from the
 * queue and passing them with its own AzureClient to Util.sendDpoint. closeStaticResource
 * interrupts both executors, which ends the send loops and closes their clients.
 */
package com.quarafen.global.orca.common.sentry.util;

import com.quarafen.global.orca.common.sentry.collector.CollectorContent;
import com.quarafen.global.orca.common.sentry.collector.impl.BaseCollector;
import com.quarafen.global.orca.common.sentry.custom.SentryThreadFactory;
import com.quarafen.global.orca.common.sentry.send.AzureClient;
import com.quarafen.global.orca.common.sentry.timequeue.SumTimeCountQueue;
import com.quarafen.global.orca.common.sentry.type.CollectorType;
import com.quarafen.global.orca.common.sentry.type.Dpoint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonResource {

    private static final Logger logger = LoggerFactory.getLogger(CommonResource.class);
    private CommonResource(){
        logger.info("CommonResource is init");
        // Queue capacity and thread count come from CollectorContent, so those settings must be
        // final before getInstance is first called.
        dpointQueue = new LinkedBlockingQueue<>(CollectorContent.getDpointQueueSize());
        consumeScheduleService = Executors.newSingleThreadScheduledExecutor(new SentryThreadFactory("sentryclient.consume.thread"));
        sendService = Executors.newFixedThreadPool(CollectorContent.getSendThreadCnt(), new SentryThreadFactory("sentryclient.send.thread"));
        // Default collector with a 60 window and a 60-slot sum queue, writing into dpointQueue.
        defaultCollector = new BaseCollector(
                "sentry.java.client.default.collector",
                null,
                60,
                CollectorType.SUM,
                new SumTimeCountQueue(60),
                dpointQueue
        );
        // one send task per configured send thread, each with its own client
        if (CollectorContent.getSendThreadCnt() == 1){
            AzureClient client = new AzureClient();
            sendService.execute(new SendTask(client));
        }else{
            // Each task never returns until interrupted, so it permanently occupies one pool
            // thread, and the pool has exactly one thread per task.
            for (int i = 0; i < CollectorContent.getSendThreadCnt(); ++i){
                AzureClient client = new AzureClient();
                sendService.execute(new SendTask(client));
            }
        }
    }
    private static class CommonResourceHandler {
        /**
         * Class initialisation makes this constructor run once, on the first getInstance call,
         * without explicit locking.
         */
        private static final CommonResource resource = new CommonResource();
    }
    public static CommonResource getInstance() {
        return CommonResourceHandler.resource;
    }
    /**
     * These initialisers run before the constructor body despite their position, so they do not
     * overwrite what it assigns.
     */
    private ScheduledExecutorService consumeScheduleService = null;
    private ExecutorService sendService = null;

    public ScheduledExecutorService getConsumeScheduleService() {
        return consumeScheduleService;
    }
    private LinkedBlockingQueue<Dpoint> dpointQueue;
    private BaseCollector defaultCollector;


    public LinkedBlockingQueue<Dpoint> getDpointQueue() {
        return dpointQueue;
    }

    public BaseCollector getDefaultCollector(){
        return defaultCollector;
    }
    public void closeStaticResource(){
        // shutdownNow interrupts running tasks; each SendTask sees the interrupt, leaves its loop
        // and closes its client.
        consumeScheduleService.shutdownNow();
        sendService.shutdownNow();
    }

    /**
     * Inner class so every task drains the same dpointQueue of the enclosing singleton.
     */
    private class SendTask implements Runnable{
        private AzureClient client = null;
        public SendTask(AzureClient client){
            this.client = client;
        }
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()){
                try {
                    // drain what is queued now, otherwise wait up to a second for the next point
                    if (!dpointQueue.isEmpty()) {
                        // Snapshots the size so one pass is bounded even while producers keep
                        // adding; later arrivals wait for the next pass.
                        int size = dpointQueue.size();
                        for (int i = 0; i < size; ++i) {
                            Dpoint dpoint = dpointQueue.poll();
                            if (dpoint != null) {
                                Util.sendDpoint(client, dpoint);
                            }
                        }
                    } else {
                        // Timed poll keeps the thread responsive: it wakes at least once a second
                        // to recheck the interrupt flag.
                        Dpoint dpoint = dpointQueue.poll(1, TimeUnit.SECONDS);
                        if (dpoint != null) {
                            Util.sendDpoint(client, dpoint);
                        }
                    }
                } catch (InterruptedException e) {
                    logger.error("sendThread had interrupt and reason:", e);
                    // An interrupt while waiting ends the task; any other exception is logged and
                    // the loop continues.
                    break;
                } catch (Exception e){
                    logger.error("send Thread have some error,reason:", e);
                }
            }
            if (client != null) {
                client.close();
            }
        }
    }
}
