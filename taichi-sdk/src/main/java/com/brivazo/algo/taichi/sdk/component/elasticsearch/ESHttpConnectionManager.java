/*
 * A named pooling manager for non-blocking HTTP connections, built over the given connecting IO
 * reactor and otherwise behaving as the library's pooling manager.
 */
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.nio.reactor.ConnectingIOReactor;

public final class ESHttpConnectionManager extends PoolingNHttpClientConnectionManager {
    public ESHttpConnectionManager(ConnectingIOReactor ioReactor) {
        super(ioReactor);
    }
}
