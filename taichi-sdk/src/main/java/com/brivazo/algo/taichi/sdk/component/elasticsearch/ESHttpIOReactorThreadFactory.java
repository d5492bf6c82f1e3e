package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import com.quarafen.global.orca.common.sentry.custom.SentryThreadFactory;

/**
 * Names the Elasticsearch http client's threads; they are daemons so they never hold the JVM open.
 */
public class ESHttpIOReactorThreadFactory extends SentryThreadFactory {

    public ESHttpIOReactorThreadFactory() {
        super("es-http-client");
    }
}
