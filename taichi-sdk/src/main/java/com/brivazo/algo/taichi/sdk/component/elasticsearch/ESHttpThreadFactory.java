package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import com.quarafen.global.orca.common.sentry.custom.SentryThreadFactory;

/**
 * Names the Elasticsearch I/O reactor's dispatcher threads; they are daemons so they never hold the
 * JVM open.
 */
public class ESHttpThreadFactory extends SentryThreadFactory {

    public ESHttpThreadFactory() {
        super("es-http-io-reactor");
    }
}
