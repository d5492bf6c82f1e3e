/*
 * Queues alarm messages and posts them over HTTP from a job on the shared consume scheduler.
 * sentryAlarm only enqueues; the scheduled AlarmThread takes at most one message each second and
 * posts its string form. A full queue or a failed post loses the message after logging it.
 */
package com.quarafen.global.orca.common.sentry.util;

import com.quarafen.global.orca.common.sentry.type.AlarmType;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Alarm {

    private static final String alarmUrl = "http://alarm.sentry.service.example:6111/api/alarmdirectly";
    private static final Logger logger = LoggerFactory.getLogger(Alarm.class);
    private Queue<Message> alarmMessageQueue;
    /**
     * Schedules the drain as soon as the singleton is built; the job runs on CommonResource's
     * single-thread scheduler, so a slow post delays the next tick.
     */
    private Alarm(ScheduledExecutorService runService){
        // Capacity 128; offer on a full queue returns false instead of blocking the caller.
        alarmMessageQueue = new LinkedBlockingQueue<Message>(128);
        runService.scheduleAtFixedRate(new AlarmThread(), 0, 1, TimeUnit.SECONDS);
        logger.info("Sentry-Client: alarmThread start");
    }

    private static class AlarmHold
    {
        /**
         * Initialising this holder also initialises CommonResource, which starts its send threads.
         */
        private static final Alarm instance = new Alarm(CommonResource.getInstance().getConsumeScheduleService());
    }
    public static Alarm getInstance()
    {
        return AlarmHold.instance;
    }

    public void sentryAlarm(String to, String title, String message, AlarmType type)
    {
        // Messages with no recipient or no text are dropped silently; title may be null.
        if (to == null || message == null || to.isEmpty() || message.isEmpty()){
            return;
        }
        Message msg = new Message(to, title, message, type.getType());
        // Non-blocking: with 128 messages waiting, the new one is lost and only an error is
        // logged.
        if (!alarmMessageQueue.offer(msg)){
            logger.error("Sentry-client: add alarm is fail");
        }
    }
    class AlarmThread implements Runnable{
        @Override
        public void run() {
            try {
                // One message per run, so with a one-second period the backlog drains at about one
                // per second.
                Message msg = alarmMessageQueue.poll();
                if (msg != null) {
                    String content = msg.toString();
                    try {
                        HttpClient.Post(alarmUrl, content);
                    }catch (IOException ex){
                        logger.error("alarm error,reason:" + ex.getMessage());
                    }
                }
            }catch (Exception ex){
                logger.error("alarm thread exception,reason:" + ex.getMessage());
            }
        }
    }
}
