/*
 * Makes an anonymous AbstractCluster whose sendRequest hands the answer to handleNoticeResponse
 * before returning its already completed future, and checks that notify still completes with that
 * successful answer. Sending a response, shutdown, node lookup and node updates do nothing here;
 * doInit only sets the local node and marks the cluster active.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * AbstractCluster over a transport that delivers the remote node's answer before the send itself
 * reports completion, as a fast remote node can.
 */
class AbstractClusterTest {

    @Test
    void anAnswerThatArrivesBeforeTheSendCompletesIsTheResponse() throws Exception {
        AbstractCluster cluster = new AbstractCluster(ClusterAddress.writableAddress("c"), ClusterConfig.defaultConfig(), null, null) {
            protected CompletableFuture<Void> sendRequest(PendingRequest pendingRequest) {
                // The answer is handled while sendRequest is still running, so the pending request
                // must already be known to the cluster at this point for the answer to be matched.
                handleNoticeResponse(NoticeResponse.success(pendingRequest.getNoticeRequest(), "done"));
                return CompletableFuture.completedFuture(null);
            }

            protected CompletableFuture<Void> sendResponse(NoticeResponse noticeResponse) {
                return CompletableFuture.completedFuture(null);
            }

            protected void doInit() {
                localNodeRef.set(genLocalNodeInfo());
                active = true;
            }

            protected void doShutdown() {
            }

            protected List<NodeInfo> getNodesFromRemote() {
                return List.of();
            }

            public CompletableFuture<Boolean> updateNodeInfo(String nodeId, Set<String> roles, Map<String, String> attr) {
                return CompletableFuture.completedFuture(true);
            }
        };
        cluster.init();
        try {
            // The notice goes to the cluster's own local node with a 1000 ms notify timeout; the
            // outer get caps the wait at 5 seconds.
            NoticeResponse response = cluster.notify(cluster.getLocalNodeInfo(), "t", "x", 1000).get(5, TimeUnit.SECONDS);
            assertTrue(response.isSuccess(), response.getError());
            assertEquals("done", response.getData());
        } finally {
            // Shutdown runs even when an assertion fails.
            cluster.shutdown();
        }
    }
}
