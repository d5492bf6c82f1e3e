/*
 * Base for cluster implementations that keeps the node list in memory, runs listener callbacks on
 * an internal scheduled executor, and passes request/response notices between nodes. Subclasses
 * supply the transport (sendRequest, sendResponse), the remote node list (getNodesFromRemote) and
 * the init and shutdown steps. An outgoing notice goes through notify, which stores a
 * PendingRequest by notice id, schedules its timeout and sends it; the future completes from
 * handleNoticeResponse, from the timeout task or on a send failure. Incoming JSON enters at
 * onNotice, and requests are routed by tag to a registered NoticeHandler. refreshInMemoryNodes
 * compares the remote list with the cache under the lock and fires join, leave and update events.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import com.alibaba.fastjson.JSON;
import com.brivazo.algo.taichi.common.util.IpUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCluster implements Cluster, NodeProvider {

    private static final Logger log = LoggerFactory.getLogger(AbstractCluster.class);

    /**
     * Guards init so doInit runs at most once; it stays true even when doInit throws, so a failed
     * init cannot be retried on the same instance.
     */
    protected final AtomicBoolean inited = new AtomicBoolean(false);

    protected final ClusterAddress clusterAddress;

    protected final ClusterConfig clusterConfig;

    /**
     * Null until something sets it, and nonNullLocalNode throws while it is null;
     * updateLocalNodeCacheIfNecessary replaces it when a refreshed node with the same id arrives.
     */
    protected final AtomicReference<NodeInfo> localNodeRef = new AtomicReference<>(null);

    /**
     * notify requires it to be true, and onNodeLeave and onNodeUpdate skip their work while it is
     * false; a failed init and shutdown both set it to false.
     */
    protected volatile boolean active = false;

    /**
     * Maps each tag to one handler; registering a tag again replaces the earlier handler.
     */
    protected final Map<String, NoticeHandler> noticeHandlerMap = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so listener loops on executor threads walk a snapshot while addNodeListener
     * adds entries.
     */
    protected final List<NodeListener> nodeListeners = new CopyOnWriteArrayList<>();

    /**
     * In memory node cache
     */
    protected final InMemoryNodeCache inMemoryNodeCache = new InMemoryNodeCache();

    /**
     * Lock for cluster internal data control
     */
    protected final ReentrantLock lock = new ReentrantLock();

    /**
     * Sequence used to build notice ids
     */
    protected final AtomicLong noticeIdSeq = new AtomicLong(0);

    /**
     * noticeId, PendingRequest
     */
    protected final Map<String, PendingRequest> pendingRequestMap = new ConcurrentHashMap<>();

    /**
     * The internal worker executor
     */
    protected final ScheduledExecutorService executor;

    /**
     * Local Node Roles
     */
    private final Set<String> localNodeRoles;

    /**
     * Local Node Attr
     */
    private final Map<String, String> localNodeAttr;

    /**
     * The roles and attributes are kept as given and later placed into the NodeInfo built by
     * genLocalNodeInfo.
     */
    public AbstractCluster(ClusterAddress clusterAddress, ClusterConfig clusterConfig,
                           Set<String> localNodeRoles, Map<String, String> localNodeAttr) {
        this.clusterAddress = clusterAddress;
        this.clusterConfig = clusterConfig;
        this.localNodeRoles = localNodeRoles;
        this.localNodeAttr = localNodeAttr;
        // Pool size comes from realWorkerNum(), 1 to 8. The threads are non-daemon, so shutdown()
        // must be called for the JVM to exit.
        this.executor = Executors.newScheduledThreadPool(clusterConfig.realWorkerNum(),
            new ClusterThreadFactory());
    }

    /**
     * Send request
     *
     * @param pendingRequest pendingRequest
     */
    protected abstract CompletableFuture<Void> sendRequest(PendingRequest pendingRequest);

    /**
     * Send notice response
     *
     * @param noticeResponse noticeResponse
     */
    protected abstract CompletableFuture<Void> sendResponse(NoticeResponse noticeResponse);


    /**
     * Real do init
     */
    protected abstract void doInit();

    /**
     * Real do shutdown
     */
    protected abstract void doShutdown();


    /**
     * Get nodes from remote
     */
    protected abstract List<NodeInfo> getNodesFromRemote();

    @Override
    public void init() {
        // Only the first caller, even under concurrent calls, runs doInit; every later call
        // returns at once, even while the first is still inside doInit.
        if (inited.compareAndSet(false, true)) {
            try {
                doInit();
            } catch (Throwable t) {
                // Clears active and rethrows, while inited stays true.
                active = false;
                throw t;
            }
        }
    }

    @Override
    public String getClusterAddress() {
        return clusterAddress.getUrl();
    }

    @Override
    public ClusterConfig getClusterConfig() {
        return clusterConfig;
    }

    /**
     * Get all live nodes info.
     */
    @Override
    public List<NodeInfo> getAllNodeInfo() {
        // Answers from the in-memory cache, not the remote source, so the result is only as fresh
        // as the last refresh.
        return inMemoryNodeCache.nodeInfosView();
    }

    @Override
    public void addNodeListener(NodeListener listener) {
        // A listener already present by equals is not added again, so each one is called once per
        // event.
        if (!nodeListeners.contains(listener)) {
            nodeListeners.add(listener);
        }
    }

    /**
     * Get local node id
     */
    @Override
    public String getLocalNodeId() {
        NodeInfo localNode = nonNullLocalNode();
        return localNode.getId();
    }

    /**
     * Get local node info.
     */
    @Override
    public NodeInfo getLocalNodeInfo() {
        return nonNullLocalNode();
    }

    @Override
    public void registerNoticeHandler(String tag, NoticeHandler noticeHandler) {
        // A null tag or handler throws NullPointerException, because ConcurrentHashMap rejects
        // null keys and values.
        noticeHandlerMap.put(tag, noticeHandler);
    }

    /**
     * Send a notice to a remote node
     *
     * @param remoteNode remoteNode
     * @param tag        tag
     * @param content    content
     * @return CompletableFuture NoticeResponse
     */
    @Override
    public CompletableFuture<NoticeResponse> notify(NodeInfo remoteNode, String tag, String content, long timeoutMillis) {

        // Fails with IllegalStateException before any request is built or stored.
        checkIsActive();

        PendingRequest pendingRequest = buildPendingRequest(remoteNode, tag, content, timeoutMillis);
        CompletableFuture<NoticeResponse> future = pendingRequest.getResponseCompletableFuture();
        String noticeId = pendingRequest.getNoticeRequest().getNoticeId();

        // For example, timeoutMillis 3000 built at time 1000 expires at 4000; if now is 1002 the
        // delay is 2998. A zero or negative timeoutMillis gives a delay of zero or less, so the
        // timeout task runs at once.
        long delay = pendingRequest.getNoticeRequest().getExpiredTime() - System.currentTimeMillis();

        // Stored before it is sent, so an answer that arrives before the send completes finds it.
        pendingRequestMap.put(noticeId, pendingRequest);

        // The timeout task only acts on requests still in pendingRequestMap. Answered requests are
        // left alone.
        executor.schedule(() -> {
            handleTimeoutRequest(noticeId);
        }, delay, TimeUnit.MILLISECONDS);

        try {

            sendRequest(pendingRequest)
                .whenComplete((v, throwable) -> {

                    // A send failure fails the future but leaves the map entry; the scheduled
                    // timeout later removes it, and completeRequest returns early because the
                    // future is already done.
                    if (throwable != null) {
                        future.completeExceptionally(throwable);
                    } else {

                        // fail it, if too little time is left for an answer.
                        if (pendingRequest.getNoticeRequest().timeToLive() <= 2) {
                            // The map entry stays here too, so a later response or the timeout
                            // finds the future already done and leaves it unchanged.
                            future.completeExceptionally(new RuntimeException("sendRequest timeout!"));
                        }
                    }
                });
        } catch (Throwable t) {
            // Covers a synchronous throw from sendRequest; the entry is cleared later by the
            // timeout task.
            future.completeExceptionally(t);
        }

        // Completes with the remote response, with a failed NoticeResponse on timeout, or
        // exceptionally if sending fails.
        return future;
    }


    @Override
    public boolean isLocalNodeLeader() {
        NodeInfo localNode = nonNullLocalNode();
        return localNode.isLeader();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void shutdown() {

        // doShutdown runs while active is still true, so notify calls can still pass checkIsActive
        // during teardown.
        doShutdown();

        active = false;

        // Tasks already queued or scheduled, such as pending timeouts, still run, but later submit
        // or schedule calls, for example from onNodeJoin or handleNoticeResponse, throw
        // RejectedExecutionException.
        executor.shutdown();

        log.info("cluster [{}] shutdown normally.", clusterAddress.getUrl());
    }

    @Override
    public void addSelector(NodeSelector nodeSelector) {
        inMemoryNodeCache.addSelector(nodeSelector);
    }

    /**
     * Does nothing in this class; the cache here is changed through refreshInMemoryNodes.
     */
    @Override
    public void onNodeChange(List<NodeInfo> nodes) {
    }

    ////////////////////////////////////////////////////
    ///////////////internal methods////////////////////
    ////////////////////////////////////////////////////

    protected NodeInfo nonNullLocalNode() {
        NodeInfo localNode = localNodeRef.get();
        if (localNode == null) {
            throw new IllegalStateException("localNode is null");
        }
        return localNode;
    }

    protected void checkIsActive() {
        if (!isActive()) {
            throw new IllegalStateException("cluster is not active");
        }
    }

    /**
     * The notice id is the local node id, "-notice-" and a per-instance counter: the third call on
     * node "abc" yields "abc-notice-2". getLocalNodeId throws if the local node is not set.
     */
    protected PendingRequest buildPendingRequest(NodeInfo remoteNode, String tag, String content, long timeoutMillis) {
        long bornTime = System.currentTimeMillis();
        String localNodeId = getLocalNodeId();

        NoticeRequest noticeRequest = new NoticeRequest();
        noticeRequest.setNoticeId(localNodeId + "-notice-" + noticeIdSeq.getAndIncrement());
        noticeRequest.setTriggerNodeId(localNodeId);
        noticeRequest.setBornTime(bornTime);
        noticeRequest.setExpiredTime(bornTime + timeoutMillis);
        noticeRequest.setTag(tag);
        noticeRequest.setContent(content);

        PendingRequest pendingRequest = new PendingRequest();
        pendingRequest.setRemoteNode(remoteNode);
        pendingRequest.setNoticeRequest(noticeRequest);
        pendingRequest.setResponseCompletableFuture(new CompletableFuture<>());

        return pendingRequest;
    }


    protected void completeRequest(PendingRequest pendingRequest, boolean success, String dataOrError) {

        // Removed first, so a later timeout task finds nothing to act on.
        pendingRequestMap.remove(pendingRequest.getNoticeRequest().getNoticeId());

        // The first completion wins; a future already failed by notify or completed by a response
        // is left unchanged.
        if (pendingRequest.getResponseCompletableFuture().isDone()) {
            return;
        }

        NoticeResponse noticeResponse = new NoticeResponse();
        noticeResponse.setNoticeRequest(pendingRequest.getNoticeRequest());
        noticeResponse.setSuccess(success);
        if (success) {
            noticeResponse.setData(dataOrError);
        } else {
            noticeResponse.setError(dataOrError);
        }

        CompletableFuture<NoticeResponse> future = pendingRequest.getResponseCompletableFuture();

        future.complete(noticeResponse);
    }

    protected void handleTimeoutRequest(String noticeId) {
        //  the pendingRequest may have been processed at this time.
        PendingRequest pendingRequest = pendingRequestMap.remove(noticeId);
        // Null means completeRequest already removed the entry; an answered request is still
        // present, and completeRequest then returns early because its future is done.
        if (pendingRequest != null) {
            // For example, born at 1000 and timed out at 4003, the message reports 3003 millis.
            String errorMessage = String.format("Request remote node [%s] timeout after [%s] millis",
                pendingRequest.getRemoteNode(), System.currentTimeMillis() - pendingRequest.getNoticeRequest().getBornTime());
            completeRequest(pendingRequest, false, errorMessage);
        }
    }

    /**
     * This method promise Node Cache Consistency
     */
    protected void refreshInMemoryNodes() {
        // The lock is held across the remote fetch and the whole comparison; onNodeJoin,
        // onNodeLeave and onNodeUpdate take it again, which works because it is reentrant.
        lock.lock();
        try {
            List<NodeInfo> nodesFromRemote = getNodesFromRemote();
            List<NodeInfo> cachedNodes = inMemoryNodeCache.nodeInfosView();

            // Collectors.toMap throws IllegalStateException on duplicate ids, so a remote list
            // repeating an id aborts the refresh; the finally block still releases the lock.
            Map<String, NodeInfo> nodesMapFromRemote = nodesFromRemote.stream()
                .collect(Collectors.toMap(NodeInfo::getId, x -> x));

            Map<String, NodeInfo> cachedNodesMap = cachedNodes.stream()
                .collect(Collectors.toMap(NodeInfo::getId, x -> x));

            //1. Judge if node removed
            for (NodeInfo localNode : cachedNodes) {
                if (!nodesMapFromRemote.containsKey(localNode.getId())) {
                    onNodeLeave(localNode);
                }
            }

            //2. Judge if node added
            for (NodeInfo remoteNode : nodesFromRemote) {
                if (!cachedNodesMap.containsKey(remoteNode.getId())) {
                    onNodeJoin(remoteNode);
                } else {
                    // Every node present on both sides gets an update event on each refresh, even
                    // when nothing in it changed.
                    onNodeUpdate(remoteNode);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    protected void updateLocalNodeCacheIfNecessary(NodeInfo nodeInfo) {
        // A no-op until the local node is set, and it only replaces the reference when the ids
        // match.
        NodeInfo localNode = localNodeRef.get();
        if (localNode == null) {
            return;
        }
        if (nodeInfo.getId().equals(localNode.getId())) {
            localNodeRef.set(nodeInfo);
        }
    }

    /**
     * Unlike onNodeLeave and onNodeUpdate, this runs whether or not the cluster is active.
     */
    protected void onNodeJoin(NodeInfo nodeInfo) {
        lock.lock();
        try {
            // The cache changes synchronously under the lock, while listeners run later on the
            // executor; each listener exception is logged so the remaining listeners still run.
            inMemoryNodeCache.addOrReplaceNodeAtomic(nodeInfo);
            executor.submit(() -> {
                for (NodeListener nodeListener : nodeListeners) {
                    try {
                        nodeListener.onJoin(nodeInfo);
                    } catch (Throwable t) {
                        log.warn("nodeListener onJoin callback error!", t);
                    }
                }
            });
        } finally {
            lock.unlock();
        }


    }

    protected void onNodeLeave(NodeInfo nodeInfo) {
        // While inactive, a departed node is not removed and stays in the cache.
        if (!active) {
            return;
        }
        lock.lock();
        try {
            inMemoryNodeCache.removeNodeAtomic(nodeInfo);
            executor.submit(() -> {
                for (NodeListener nodeListener : nodeListeners) {
                    try {
                        nodeListener.onLeave(nodeInfo);
                    } catch (Throwable t) {
                        log.warn("nodeListener onLeave callback error!", t);
                    }
                }
            });
        } finally {
            lock.unlock();
        }
    }


    protected void onNodeUpdate(NodeInfo nodeInfo) {
        if (!active) {
            return;
        }
        lock.lock();
        try {
            // The local reference is refreshed before the cache, so getLocalNodeInfo and
            // isLocalNodeLeader see the remote state, such as the leader flag.
            updateLocalNodeCacheIfNecessary(nodeInfo);
            inMemoryNodeCache.addOrReplaceNodeAtomic(nodeInfo);
            executor.submit(() -> {
                for (NodeListener nodeListener : nodeListeners) {
                    try {
                        nodeListener.onUpdate(nodeInfo);
                    } catch (Throwable t) {
                        log.warn("nodeListener onUpdate callback error!", t);
                    }
                }
            });
        } finally {
            lock.unlock();
        }
    }

    protected void onNotice(String noticeJson) {
        // The text is parsed once to classify it and again into the chosen type.
        if (isNoticeResponse(noticeJson)) {
            NoticeResponse noticeResponse = JSON.parseObject(noticeJson, NoticeResponse.class);
            handleNoticeResponse(noticeResponse);
        } else {
            NoticeRequest noticeRequest = JSON.parseObject(noticeJson, NoticeRequest.class);
            handleNoticeRequest(noticeRequest);
        }
    }

    protected boolean isNoticeResponse(String noticeJson) {
        // Any JSON object with a "noticeRequest" key counts as a response, because a
        // NoticeResponse carries its request; everything else is parsed as a request.
        return JSON.parseObject(noticeJson).containsKey("noticeRequest");
    }

    protected void handleNoticeRequest(NoticeRequest noticeRequest) {
        // Handling moves to the executor, so onNotice returns without waiting for the handler.
        executor.submit(() -> {

            NoticeHandler noticeHandler = noticeHandlerMap.get(noticeRequest.getTag());

            // With no handler for the tag, a failed response goes back to the sender at once.
            if (noticeHandler == null) {
                String error = String.format("Cannot find any NoticeHandler for tag [%s] at Node [%s]",
                    noticeRequest.getTag(), localNodeRef.get());
                NoticeResponse noticeResponse = NoticeResponse.failed(noticeRequest, error);
                log.warn("Cannot handle request [{}]. error [{}]", noticeRequest, error);

                sendResponse(noticeResponse);

            } else {

                String triggerNodeId = noticeRequest.getTriggerNodeId();
                NodeInfo triggerNode = getNodeInfo(triggerNodeId);

                // If the sender is not yet known locally, the request is retried every 5 ms while
                // timeToLive() is positive; once it runs out the request is only logged and no
                // response is sent, leaving the sender to its own timeout.
                if (triggerNode == null) {
                    long timeToLive = noticeRequest.timeToLive();
                    if (timeToLive > 0) {
                        log.warn("check request [{}] trigger node alive failed!, retry after 5ms, timeToLive: {}",
                            noticeRequest, timeToLive);
                        executor.schedule(() -> {
                            handleNoticeRequest(noticeRequest);
                        }, 5, TimeUnit.MILLISECONDS);
                    } else {
                        log.warn("handle request [{}] timeout", noticeRequest);
                    }

                } else {

                    // The handler gets copies, so changes it makes do not touch the cached node or
                    // the request used to build the response.
                    NodeInfo cloneTriggerNode = NodeInfo.clone(triggerNode);
                    NoticeRequest cloneRequest = NoticeRequest.clone(noticeRequest);
                    try {
                        String data = noticeHandler.handle(cloneTriggerNode, cloneRequest);
                        NoticeResponse noticeResponse = NoticeResponse.success(noticeRequest, data);

                        sendResponse(noticeResponse);

                    } catch (Throwable t) {
                        // The failed response carries the exception message, the local node and
                        // the full stack trace.
                        String error = String.format("NoticeHandler handle got exception: [%s] at node [%s], StackTrace: %s",
                            t.getMessage(), localNodeRef.get(), Arrays.toString(t.getStackTrace()));
                        log.error("NoticeHandler handle request [{}] got exception [{}]", noticeRequest, t.getMessage(), t);
                        NoticeResponse noticeResponse = NoticeResponse.failed(noticeRequest, error);

                        sendResponse(noticeResponse);
                    }
                }
            }
        });
    }

    protected void handleNoticeResponse(NoticeResponse noticeResponse) {

        // The internal data structure will do delay clear job
        PendingRequest pendingRequest = pendingRequestMap.get(noticeResponse.getNoticeRequest().getNoticeId());

        // A response with no entry, because it already timed out or was never sent from this node,
        // is logged and dropped.
        if (pendingRequest == null) {
            log.warn("got delay response [{}]", noticeResponse);
            return;
        }

        CompletableFuture<NoticeResponse> future = pendingRequest.getResponseCompletableFuture();

        // Completed on the executor, so callbacks chained on the future do not run on the thread
        // that delivered the message; complete has no effect if the future is already done.
        executor.submit(() -> future.complete(noticeResponse));
    }


    protected NodeInfo genLocalNodeInfo() {
        String localIp = IpUtil.getLocalIp();

        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setId(uuidWithIp(localIp));
        nodeInfo.setIp(localIp);
        nodeInfo.setRoles(localNodeRoles);
        nodeInfo.setLeader(false);
        nodeInfo.setAttr(localNodeAttr);

        return nodeInfo;
    }




    protected String uuidWithIp(String ip) {
        return UUID.randomUUID() + "-" + ip.replaceAll("\\.", "-");
    }

    protected static class ClusterThreadFactory implements ThreadFactory {

        /**
         * Static, so thread names stay unique across all cluster instances in the JVM:
         * taichi-cluster-worker-0, -1 and so on.
         */
        private static final AtomicLong cnt = new AtomicLong(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("taichi-cluster" + "-worker-" + cnt.getAndIncrement());
            thread.setDaemon(false);
            return thread;
        }
    }

    @Data
    protected static class PendingRequest {

        private NodeInfo remoteNode;

        private NoticeRequest noticeRequest;

        private CompletableFuture<NoticeResponse> responseCompletableFuture;

    }
}
