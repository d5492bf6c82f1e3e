/*
 * Implements the cluster on ZooKeeper through Curator. Each writable node registers an ephemeral
 * record under /nodes, owns a mailbox under /notice/<id>, and exchanges requests and responses by
 * creating children in other nodes' mailboxes. Two PathChildrenCaches drive the rest: registry
 * changes become onNodeJoin, onNodeLeave and onNodeUpdate calls, and each new mailbox child goes
 * to onNotice and is then deleted. setCurator must come before init. doInit starts the client,
 * watches the registry, registers the local node and waits until it shows up. A connection
 * listener tracks the session id and rebuilds caches and registration when a reconnect brings a
 * new session.
 */
package com.brivazo.algo.taichi.cluster.zookeeper;

import com.google.common.base.Throwables;
import com.brivazo.algo.taichi.cluster.api.domain.AbstractCluster;
import com.brivazo.algo.taichi.cluster.api.domain.ClusterAddress;
import com.brivazo.algo.taichi.cluster.api.domain.ClusterConfig;
import com.brivazo.algo.taichi.cluster.api.domain.NodeInfo;
import com.brivazo.algo.taichi.cluster.api.domain.NoticeResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.async.AsyncCuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperCluster extends AbstractCluster {

    private static final Logger log = LoggerFactory.getLogger(ZookeeperCluster.class);

    /**
     * Written by the connection listener on CONNECTED and in rebuildSession. The comparison with
     * the current client session is what tells a new session from a resumed one.
     */
    private volatile long sessionId;

    /**
     * Supplied through setCurator; doInit requires it to be non-null and still latent.
     */
    private CuratorFramework curator;

    private AsyncCuratorFramework asyncCurator;

    /**
     * Cache of /nodes; replaced with a fresh instance whenever startListenNodes runs.
     */
    private PathChildrenCache clusterNodes;

    /**
     * Cache of the local mailbox; it stays null for a readonly address, which never registers.
     */
    private PathChildrenCache clusterNotice;

    private final InternalConnectionStateListener connectionStateListener;

    private final InternalNodeChangeListener nodeChangeListener;

    private final InternalNoticeChangeListener noticeChangeListener;

    /**
     * Passes null roles and attributes to the base constructor.
     */
    ZookeeperCluster(ClusterAddress clusterAddress, ClusterConfig clusterConfig) {
        this(clusterAddress, clusterConfig, null, null);
    }

    ZookeeperCluster(ClusterAddress clusterAddress, ClusterConfig clusterConfig,
                     Set<String> localNodeRoles, Map<String, String> localNodeAttr) {
        super(clusterAddress, clusterConfig,localNodeRoles, localNodeAttr);
        // The listeners are created once and reused, so caches rebuilt after a session change
        // attach the same instances.
        this.connectionStateListener = new InternalConnectionStateListener();
        this.nodeChangeListener = new InternalNodeChangeListener();
        this.noticeChangeListener = new InternalNoticeChangeListener();
    }


    protected void doInit() {

        // Leader election is rejected up front, before any connection is made.
        if (clusterConfig.isEnableLeader()) {
            throw new UnsupportedOperationException("ZK cluster impl not supported leader feature yet!");
        }

        Objects.requireNonNull(curator);
        // The listener is added before start so the first CONNECTED event records the session id.
        curator.getConnectionStateListenable().addListener(connectionStateListener);
        ZKOperationHelper.startSafe(curator);
        asyncCurator = ZKOperationHelper.toAsyncClient(curator);

        // The registry is watched before registering, so the local node's own CHILD_ADDED reaches
        // onNodeJoin; the wait below depends on that.
        startListenNodes();

        // A readonly address only observes the cluster: it has no registry entry and no mailbox.
        if (!clusterAddress.isReadonly()) {

            NodeInfo nodeInfo = genLocalNodeInfo();

            CompletableFuture<String> saveFuture = ZKOperationHelper.saveNodeInfo(asyncCurator, nodeInfo);
            // Blocks until the record is written. A failure, for example when the id is already
            // registered, propagates out of init.
            saveFuture.join();
            // Must be set before startListenNotice, which requires a non-null local node.
            localNodeRef.set(nodeInfo);
            startListenNotice();
            // Waits up to 20 s for the in-memory view to contain the local node; if it never
            // appears, init still continues.
            waitLocalNodeJoinClusterSuccess(20000L);
        }

        active = true;
    }

    protected void doShutdown() {

        // The caches are closed first so their listeners stop reacting while the mailbox and
        // session are torn down.
        CloseableUtils.closeQuietly(clusterNotice);
        CloseableUtils.closeQuietly(clusterNodes);

        NodeInfo localNode = localNodeRef.get();
        if (localNode != null) {
            // The delete is issued asynchronously and not awaited. Being a plain delete, it only
            // succeeds on an empty mailbox.
            ZKOperationHelper.deleteNoticePath(asyncCurator, ZKOperationHelper.nodeNoticePath(localNode));
        }

        // Closing the client ends the session, and ZooKeeper then drops the ephemeral registry
        // entry.
        CloseableUtils.closeQuietly(curator);
    }

    protected CompletableFuture<Void> sendRequest(PendingRequest pendingRequest) {

        CompletableFuture<Void> resultFuture = new CompletableFuture<>();
        // The String path result is discarded; callers only see success or the create error, such
        // as a missing target mailbox.
        CompletableFuture<String> future =
                ZKOperationHelper.saveRequest(asyncCurator,
                                              pendingRequest.getRemoteNode(),
                                              pendingRequest.getNoticeRequest());
        future.whenComplete((res, throwable) -> {
            if (throwable != null) {
                resultFuture.completeExceptionally(throwable);
            } else {
                resultFuture.complete(null);
            }
        });

        return resultFuture;
    }

    protected CompletableFuture<Void> sendResponse(NoticeResponse noticeResponse) {

        CompletableFuture<Void> resultFuture = new CompletableFuture<>();
        String triggerNodeId = noticeResponse.getNoticeRequest().getTriggerNodeId();

        // The requester is looked up in the in-memory view. If it has already left, the future
        // fails at once and ZooKeeper is not touched.
        NodeInfo fromNode = getNodeInfo(triggerNodeId);
        if (fromNode == null) {
            String error = String.format("Cannot find request node [%s] to response", triggerNodeId);
            resultFuture.completeExceptionally(new RuntimeException(error));
            return resultFuture;
        }

        CompletableFuture<String> future =
                ZKOperationHelper.saveResponse(asyncCurator,
                                               fromNode,
                                               noticeResponse);

        future.whenComplete((res, throwable) -> {
            if (throwable != null) {
                resultFuture.completeExceptionally(throwable);
            } else {
                resultFuture.complete(null);
            }
        });

        return resultFuture;
    }

    /**
     * Fails if the id is not in the in-memory view. Otherwise the completed value is always true;
     * the new data reaches local listeners later as a CHILD_UPDATED event.
     */
    public CompletableFuture<Boolean> updateNodeInfo(String nodeId, Set<String> roles,
                                                        Map<String, String> attr) {

        CompletableFuture<Boolean> future = new CompletableFuture<>();

        NodeInfo nodeInfo = getNodeInfo(nodeId);
        if (nodeInfo == null) {
            future.completeExceptionally(new RuntimeException(String.format("nodeId [%s] is invalid!", nodeId)));
            return future;
        }

        // A clone is edited so the record held in the in-memory view is left unchanged until the
        // cache reports the update.
        NodeInfo newNodeInfo = NodeInfo.clone(nodeInfo);
        newNodeInfo.setRoles(roles);
        newNodeInfo.setAttr(attr);
        CompletableFuture<String> updateFuture = ZKOperationHelper.updateNodeInfo(asyncCurator, newNodeInfo);

        updateFuture.whenComplete((res, throwable) -> {
            if (throwable != null) {
                future.completeExceptionally(throwable);
            } else {
                future.complete(true);
            }
        });

        return future;
    }

    /**
     * Reads the cache's snapshot, not a live ZooKeeper query. Bytes are decoded with the platform
     * default charset before JSON parsing. An empty registry yields an empty list.
     */
    protected List<NodeInfo> getNodesFromRemote() {

        List<ChildData> childDataList = clusterNodes.getCurrentData();
        if (childDataList == null || childDataList.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<NodeInfo> nodesFromZk = new ArrayList<>(childDataList.size());

        for (ChildData childData : childDataList) {
            NodeInfo nodeInfo = NodeInfo.fromJsonString(new String(childData.getData()));
            nodesFromZk.add(nodeInfo);
        }

        return nodesFromZk;
    }

    /**
     * Closes any previous cache, then builds a new one.
     */
    private void startListenNodes() {

        if (clusterNodes != null) {
            CloseableUtils.closeQuietly(clusterNodes);
        }

        clusterNodes = new PathChildrenCache(curator, ZKOperationHelper.NODES_PATH, true);

        clusterNodes.getListenable().addListener(nodeChangeListener);
        try {
            // BUILD_INITIAL_CACHE loads the existing children before returning and fires no
            // CHILD_ADDED for them. That is why the in-memory nodes are refreshed explicitly right
            // after.
            clusterNodes.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        refreshInMemoryNodes();
    }

    private void startListenNotice() {

        if (clusterNotice != null) {
            CloseableUtils.closeQuietly(clusterNotice);
        }

        NodeInfo localNode = localNodeRef.get();
        Objects.requireNonNull(localNode);

        String noticePath = ZKOperationHelper.nodeNoticePath(localNode);

        // Blocks until the mailbox exists, because the cache is built on that path.
        ZKOperationHelper.initNoticePath(asyncCurator, noticePath).join();

        clusterNotice = new PathChildrenCache(curator, noticePath, true);
        clusterNotice.getListenable().addListener(noticeChangeListener);
        try {
            clusterNotice.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // notices already present when the cache was built are handled here
        List<ChildData> childDataList = clusterNotice.getCurrentData();
        if (childDataList != null) {
            for (ChildData childData : childDataList) {
                handleNewNotice(childData.getPath(), new String(childData.getData()));
            }
        }
    }

    /**
     * The delete runs in finally, so a notice whose handler throws is still removed and not
     * handled again. The delete is asynchronous; its failure is only logged. The CHILD_REMOVED
     * event it causes is ignored by the notice listener.
     */
    private void handleNewNotice(String noticePath, String noticeJson) {

        try {
            onNotice(noticeJson);
        } catch (Throwable t) {
            log.error("InternalNoticeChangeListener onNotice error: [{}]", t.getMessage(), t);
        } finally {
            ZKOperationHelper.deleteNotice(asyncCurator, noticePath)
                    .whenComplete((v, throwable) -> {
                        if (throwable != null) {
                            log.warn("deleteNotice failed! {}", throwable.getMessage(), throwable);
                        }
                    });

        }

    }

    /**
     * Polls getNodeInfo roughly every millisecond until the local id appears or the deadline
     * passes. cnt counts loop turns, and the warning fires at cnt = 100, 200 and so on. An
     * interrupt ends the wait early, restores the interrupt flag and returns normally.
     */
    private void waitLocalNodeJoinClusterSuccess(long timeoutInMillis) {

        String localNodeId = localNodeRef.get().getId();
        long deadline = System.currentTimeMillis() + timeoutInMillis;
        try {
            for (int cnt = 0; getNodeInfo(localNodeId) == null && System.currentTimeMillis() < deadline; ++cnt) {

                if (cnt >= 100 && cnt % 100 == 0) {
                    log.warn("waiting local node join cost {}ms", cnt);
                }

                TimeUnit.MILLISECONDS.sleep(1L);
            }
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Maps registry events to base-class callbacks using the JSON carried by the event. Events
     * without data, such as cache initialization or connection events, are only logged.
     */
    private class InternalNodeChangeListener implements PathChildrenCacheListener {

        @Override
        public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {

            if (event.getData() == null
                    || event.getData().getData() == null) {
                log.warn("InternalNodeChangeListener event [{}]", event);
            } else {
                String json = new String(event.getData().getData());
                log.info("InternalPathChildrenCacheListener childEvent [{}] [{}] [{}]",
                        event.getType(), event.getData().getPath(), json);
                switch (event.getType()) {
                    case CHILD_ADDED: {
                        onNodeJoin(NodeInfo.fromJsonString(json));
                        break;
                    }
                    case CHILD_REMOVED: {
                        onNodeLeave(NodeInfo.fromJsonString(json));
                        break;
                    }
                    case CHILD_UPDATED: {
                        onNodeUpdate(NodeInfo.fromJsonString(json));
                        break;
                    }
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Only CHILD_ADDED is acted on. Updates are ignored, and removals come from this node's own
     * deletes after handling.
     */
    private class InternalNoticeChangeListener implements PathChildrenCacheListener {

        @Override
        public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {

            if (event.getData() == null
                    || event.getData().getData() == null) {
                log.warn("InternalNoticeChangeListener event [{}]", event);
                return;
            }

            String json = new String(event.getData().getData());
            log.info("InternalNoticeChangeListener childEvent [{}] [{}] [{}]",
                    event.getType(), event.getData().getPath(), json);
            if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED) {

                handleNewNotice(event.getData().getPath(), json);
            }

        }

    }

    /**
     * Runs on Curator's connection-state thread. Any exception is logged with the current session
     * id and state rather than rethrown.
     */
    private class InternalConnectionStateListener implements ConnectionStateListener {

        @Override
        public void stateChanged(CuratorFramework client, ConnectionState newState) {

            try {
                switch (newState) {
                    case CONNECTED: {
                        sessionId = curator.getZookeeperClient().getZooKeeper().getSessionId();
                        log.info("zk connected, sessionId is {}", sessionId);
                        break;
                    }
                    // Marks the cluster inactive and blocks this thread in a loop until the client
                    // connects again or its connection timeout elapses, repeating after each
                    // timeout.
                    case LOST: {

                        do {
                            active = false;
                            log.warn("connection lost, try reconnect");
                        } while (!client.getZookeeperClient().blockUntilConnectedOrTimedOut());

                        active = true;
                        log.warn("lost connection reconnected");
                        break;
                    }
                    // A reconnect may carry a new session, so rebuildSession decides whether the
                    // caches and the registration need redoing.
                    case RECONNECTED: {
                        active = true;
                        rebuildSession();
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                log.error("watch connection state change failed, current sessionId:{}, state:{}, error:{}",
                        sessionId, newState, Throwables.getStackTraceAsString(e));
            }

        }

    }

    /**
     * A different session id means the old session is gone, and so are its watches and its
     * ephemeral node. Both caches are rebuilt and the local node is registered again. With the
     * same id the session survived and nothing is redone.
     */
    private void rebuildSession() throws Exception {

        long newSessionId = curator.getZookeeperClient().getZooKeeper().getSessionId();

        if (newSessionId != sessionId) {

            log.warn("session {} closed, new session id is {}, try recover cluster", sessionId, newSessionId);

            sessionId = newSessionId;

            // A new session has lost the old watches, so the registry cache is rebuilt and the
            // in-memory nodes are refreshed.
            startListenNodes();

            if (!clusterAddress.isReadonly()) {
                // Re-registers the same record under the new session. The join rethrows any
                // failure to the connection listener, which logs it.
                ZKOperationHelper.saveNodeInfo(asyncCurator, localNodeRef.get()).join();
                // Re-creates the mailbox if needed, keeping an existing one, and handles notices
                // that arrived while disconnected.
                startListenNotice();
            }

        }
    }

    /**
     * Must be called before init; doInit fails on a null client.
     */
    void setCurator(CuratorFramework curator) {
        this.curator = curator;
    }

}
