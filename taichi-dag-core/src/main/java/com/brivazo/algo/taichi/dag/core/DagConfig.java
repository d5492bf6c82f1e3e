/*
 * Holds the default settings for a DAG run, built through the Lombok builder. defaultConfig()
 * gives a 100 ms timeout with timeout tracking on and both debug mode and metrics tracking off.
 */
package com.brivazo.algo.taichi.dag.core;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class DagConfig implements IDagConfig {

    public static DagConfig defaultConfig() {
        return DagConfig.builder().build();
    }

    @Builder.Default
    private int timeoutInMillis = 100;
    @Builder.Default
    private boolean trackTimeout = true;
    @Builder.Default
    private boolean debugMode = false;
    @Builder.Default
    private boolean trackMetrics = false;
}
