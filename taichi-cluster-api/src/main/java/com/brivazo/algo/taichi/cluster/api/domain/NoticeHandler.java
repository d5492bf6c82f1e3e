/*
 * Handles a notice sent from a given node and returns a string reply.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

public interface NoticeHandler {

    public static final String DEFAULT_TAG = "_default_tag_";

    public String handle(NodeInfo fromNode, NoticeRequest noticeRequest) throws Exception;


}
