/*
 * Logs each node lifecycle event at info level with the node id and the node context, and takes no
 * other action. The context is rendered through its toString, so a large context produces a long
 * log line on every init, beforeExecute and afterExecute call.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagNodeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录日志，不做其他实际操作，new 对象用
 */
public class DefaultDagNodeListener<NodeContext> implements IDagNodeListener<NodeContext> {

    private static final Logger log = LoggerFactory.getLogger(DefaultDagNodeListener.class);

    @Override
    public void onInit(String dagNodeId, NodeContext nodeContext) {
        log.info("DAG NODE#{} init. NodeContext: {}", dagNodeId, nodeContext);
    }

    @Override
    public void beforeExecute(String dagNodeId, NodeContext nodeContext) {
        log.info("DAG NODE#{} beforeExecute. NodeContext: {}", dagNodeId, nodeContext);
    }

    @Override
    public void afterExecute(String dagNodeId, NodeContext nodeContext) {
        log.info("DAG NODE#{} afterExecute. NodeContext: {}", dagNodeId, nodeContext);
    }

}
