package com.brivazo.algo.taichi.cluster.api.domain;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Writable cluster view: adds init, shutdown, local node access, node updates and tagged notices.
 */
public interface Cluster extends ReadOnlyCluster {

    /**
     * Init the cluster
     */
    void init();

    /**
     * Get local node id
     */
    String getLocalNodeId();

    /**
     * Get local node info.
     */
    NodeInfo getLocalNodeInfo();

    /**
     * Update node info
     */
    CompletableFuture<Boolean> updateNodeInfo(String nodeId, Set<String> roles, Map<String, String> attr);

    /**
     * Register noticeHandler
     */
    default void registerNoticeHandler(NoticeHandler noticeHandler) {
        // The same "_default_tag_" is used by the default-tag notify overloads. Both must match
        // for default notices to reach this handler.
        registerNoticeHandler(NoticeHandler.DEFAULT_TAG, noticeHandler);
    }

    /**
     * Register noticeHandler
     */
    void registerNoticeHandler(String tag, NoticeHandler noticeHandler);

    /**
     * Send a notice with the default tag
     *
     * @param remoteNode remoteNode
     * @param content    content
     * @return CompletableFuture NoticeResponse
     */
    default CompletableFuture<NoticeResponse> notify(NodeInfo remoteNode, String content, long timeoutMillis) {
        return notify(remoteNode, NoticeHandler.DEFAULT_TAG, content, timeoutMillis);
    }

    /**
     * Send a notice
     *
     * @param remoteNode remoteNode
     * @param tag        tag
     * @param content    content
     * @return CompletableFuture NoticeResponse
     */
    CompletableFuture<NoticeResponse> notify(NodeInfo remoteNode, String tag, String content, long timeoutMillis);


    /**
     * Send a notice with the default tag to each node
     *
     * @param remoteNodes remoteNodes
     * @param content     content
     * @return ListCompletableFuture ListNoticeResponse
     */
    default CompletableFuture<List<NoticeResponse>> notify(List<NodeInfo> remoteNodes, String content, long timeoutMillis) {
        return notify(remoteNodes, NoticeHandler.DEFAULT_TAG, content, timeoutMillis);
    }


    /**
     * Send a notice to each node
     *
     * @param remoteNodes remoteNodes
     * @param tag         tag
     * @param content     content
     * @return ListCompletableFuture ListNoticeResponse
     */
    default CompletableFuture<List<NoticeResponse>> notify(List<NodeInfo> remoteNodes, String tag, String content, long timeoutMillis) {
        // Nulls are rejected before any send. Elements of remoteNodes are not checked.
        Objects.requireNonNull(remoteNodes);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(content);

        // An empty list returns an already completed empty result without sending anything.
        if (remoteNodes.isEmpty()) {
            CompletableFuture<List<NoticeResponse>> resultFuture = new CompletableFuture<>();
            resultFuture.complete(Collections.emptyList());
            return resultFuture;
        }


        // All notices are sent before waiting. If one notify call throws, e.g. when inactive, the
        // stream stops and the exception propagates, while notices already sent keep running.
        List<CompletableFuture<NoticeResponse>> completableFutures = remoteNodes.stream().map(remoteNode -> {
            return notify(remoteNode, tag, content, timeoutMillis);
        }).collect(Collectors.toList());

        // If any node fails or times out, the whole list fails. Otherwise results are in input
        // order, and join does not block because every future is done.
        return CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]))
            .thenApply(v -> completableFutures.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList()));
    }

    /**
     * Send a notice with the default tag to the selected nodes
     *
     * @param nodeSelector nodeSelector
     * @param content      content
     * @return ListCompletableFuture ListNoticeResponse
     */
    default CompletableFuture<List<NoticeResponse>> notify(NodeSelector nodeSelector, String content, long timeoutMillis) {
        // The selector sees a view of the current node cache.
        List<NodeInfo> remoteNodes = nodeSelector.select(getAllNodeInfo());
        return notify(remoteNodes, NoticeHandler.DEFAULT_TAG, content, timeoutMillis);
    }

    /**
     * Send a notice to the selected nodes
     *
     * @param nodeSelector nodeSelector
     * @param tag          tag
     * @param content      content
     * @return ListCompletableFuture ListNoticeResponse
     */
    default CompletableFuture<List<NoticeResponse>> notify(NodeSelector nodeSelector, String tag, String content, long timeoutMillis) {
        List<NodeInfo> remoteNodes = nodeSelector.select(getAllNodeInfo());
        return notify(remoteNodes, tag, content, timeoutMillis);
    }


    /**
     * If localNode is leader
     */
    boolean isLocalNodeLeader();


    /**
     * If cluster is active
     */
    boolean isActive();


    /**
     * Shutdown cluster
     */
    void shutdown();

}
