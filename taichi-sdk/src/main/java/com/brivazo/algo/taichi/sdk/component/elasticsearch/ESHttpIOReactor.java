/*
 * A connecting IO reactor whose threads are created by ESHttpThreadFactory. Its private
 * constructor can only be reached through of().
 */
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.IOReactorException;

public final class ESHttpIOReactor extends DefaultConnectingIOReactor {
    private ESHttpIOReactor(IOReactorConfig ioReactorConfig) throws IOReactorException {
        super(ioReactorConfig, new ESHttpThreadFactory());
    }

    /**
     * Wraps the checked IOReactorException raised during setup in an unchecked
     * IllegalStateException, so callers need no try/catch.
     */
    public static ESHttpIOReactor of(IOReactorConfig ioReactorConfig) {
        try {
            return new ESHttpIOReactor(ioReactorConfig);
        } catch (IOReactorException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
