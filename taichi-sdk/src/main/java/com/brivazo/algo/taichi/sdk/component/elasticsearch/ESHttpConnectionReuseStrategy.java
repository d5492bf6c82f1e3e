/*
 * Decides whether a connection is kept alive after a response by passing every call to the default
 * client reuse strategy. The class has no fields, so the single shared INSTANCE can be reused.
 */
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultClientConnectionReuseStrategy;
import org.apache.http.protocol.HttpContext;

public final class ESHttpConnectionReuseStrategy extends DefaultClientConnectionReuseStrategy {
    /**
     * A default instance of this strategy.
     */
    public static final ESHttpConnectionReuseStrategy INSTANCE = new ESHttpConnectionReuseStrategy();

    @Override
    public boolean keepAlive(HttpResponse response, HttpContext context) {
        return super.keepAlive(response, context);
    }
}
