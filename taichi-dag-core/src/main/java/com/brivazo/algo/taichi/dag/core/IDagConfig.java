/*
 * Readable and writable timeout, timeout-tracking, debug and metrics flags, implemented by both
 * DagConfig and DagContext.
 */
package com.brivazo.algo.taichi.dag.core;

public interface IDagConfig {

    /*getters*/

    int getTimeoutInMillis();

    boolean isTrackTimeout();

    boolean isDebugMode();

    boolean isTrackMetrics();

    /*setters*/

    void setTimeoutInMillis(int timeoutInMillis);

    void setTrackTimeout(boolean trackTimeout);

    void setDebugMode(boolean debugMode);

    void setTrackMetrics(boolean trackMetrics);

}
