/*
 * Per-node cluster settings, built with a Lombok builder whose defaults are leadership disabled
 * and two workers; defaultConfig returns exactly these defaults.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import lombok.Builder;
import lombok.Getter;

/**
 * 集群配置类
 */
@Getter
@Builder
public class ClusterConfig {

    // 该节点是否可以成为集群leader
    @Builder.Default private boolean enableLeader = defaultEnableLeader();
    // worker数量, 实际使用时限制在1到8之间, 见realWorkerNum
    @Builder.Default private int workerNum = defaultWorkerNum();


    /**
     * Clamps the configured count into 1..8, e.g. 0 gives 1 and 12 gives 8.
     */
    public int realWorkerNum(){
        return Math.max(1, Math.min(8, workerNum));
    }

    public static ClusterConfig defaultConfig(){
        return ClusterConfig.builder().build();
    }

    private static boolean defaultEnableLeader(){
        return false;
    }

    private static int defaultWorkerNum(){
        return 2;
    }
}
