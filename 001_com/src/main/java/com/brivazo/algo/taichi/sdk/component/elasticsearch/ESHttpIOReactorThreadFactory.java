package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the Elasticsearch http client's threads; they are daemons so they never hold the JVM open.
 */
public class ESHttpIOReactorThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "es-http-client-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
