/*
 * Holds one DAG instance: its node map, its start nodes (no incoming edges), its end nodes (no
 * outgoing nodes), and a DagContext that carries runtime status, listeners, metrics, timeout flags
 * and the task manager. The static `of` prepares each node's state against the context, sorts
 * nodes into starts and ends, and sends onReady to the listeners. attachNodeContext turns a
 * template into a per-request copy by sharing the context and the nodes, then calling `of` again.
 * executeAsync needs a non-null node context and a successful change to SCHEDULE. It then hands
 * each start node to the task manager, and a CompletableFuture carries the result or failure.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.DagRuntimeStatus;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.dag.core.IDagCallback;
import com.brivazo.algo.taichi.dag.core.IDagListener;
import com.brivazo.algo.taichi.dag.core.IDagMetrics;
import com.brivazo.algo.taichi.dag.core.IDagMetricsView;
import com.brivazo.algo.taichi.dag.core.IDagNode;
import com.brivazo.algo.taichi.dag.core.dot.DotGraph;
import com.brivazo.algo.taichi.dag.core.exception.DagException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDag<NodeContext, Result> implements IDag<NodeContext, Result> {

    private static final Logger log = LoggerFactory.getLogger(DefaultDag.class);

    /**
     * Counter shared by every DefaultDag. Each instance takes the next value, including copies
     * made by attachNodeContext, so copies with the same id still differ in toString, e.g.
     * "Dag#order@0" and "Dag#order@1".
     */
    private static final AtomicLong seqNoKeeper = new AtomicLong(0);

    private final long seqNo = seqNoKeeper.getAndIncrement();

    private final String id;

    private final DagContext<NodeContext, Result> dagContext;

    /**
     * Nodes with an empty in-degree. The LinkedHashSet keeps node-map order, so start tasks are
     * submitted in that order.
     */
    private final Set<AbstractDagNode<NodeContext, Result>> starts;

    /**
     * Nodes with no outgoing nodes. A node with no edges at all is in both starts and ends.
     */
    private final Set<AbstractDagNode<NodeContext, Result>> ends;

    private final Map<String, AbstractDagNode<NodeContext, Result>> nodes;

    private DefaultDag(String id,
                       DagContext<NodeContext, Result> dagContext,
                       Set<AbstractDagNode<NodeContext, Result>> starts,
                       Set<AbstractDagNode<NodeContext, Result>> ends,
                       Map<String, AbstractDagNode<NodeContext, Result>> nodes) {
        this.id = id;
        this.dagContext = dagContext;
        this.starts = starts;
        this.ends = ends;
        this.nodes = nodes;
        // Runs after all fields are assigned, so the runtime status sees a fully populated dag
        // when it registers this instance.
        dagContext.getDagRuntimeStatus().init(this);
    }

    static <NodeContext, Result> DefaultDag<NodeContext, Result> of(
            String id,
            DagContext<NodeContext, Result> dagContext,
            Map<String, AbstractDagNode<NodeContext, Result>> nodes) {

        Set<AbstractDagNode<NodeContext, Result>> starts = new LinkedHashSet<>(4);
        Set<AbstractDagNode<NodeContext, Result>> ends = new LinkedHashSet<>(4);

        for (AbstractDagNode<NodeContext, Result> node : nodes.values()) {
            // initState runs for every node before classification and before the dag object
            // exists, so each node is prepared against this context first.
            node.initState(dagContext);
            if (node.getInDegree().isEmpty()) {
                starts.add(node);
            }
            if (node.outDegreeNodes().isEmpty()) {
                ends.add(node);
            }
        }

        // Listeners get onReady only after construction has registered the dag with the runtime
        // status.
        DefaultDag<NodeContext, Result> dag = new DefaultDag<>(id, dagContext, starts, ends, nodes);

        if (!dag.dagContext.getDagListeners().isEmpty()) {
            for (IDagListener<NodeContext, Result> dagListener : dag.dagContext.getDagListeners()) {
                dagListener.onReady(dag.dagContext.getNodeContext());
            }
        }

        return dag;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public long seqNo() {
        return seqNo;
    }

    @Override
    public NodeContext curNodeContext() {
        return dagContext.getNodeContext();
    }

    @Override
    public DagStatus curDagStatus() {
        return dagContext.getDagRuntimeStatus().curDagStatus();
    }

    @Override
    public CompletableFuture<Result> curCompletableFuture() {
        return dagContext.getDagRuntimeStatus().dagCompletableFuture();
    }

    @Override
    public int getStartsNodeCnt() {
        return starts.size();
    }

    @Override
    public int getEndsNodeCnt() {
        return ends.size();
    }

    @Override
    public Set<AbstractDagNode<NodeContext, Result>> theStartsNodes() {
        return starts;
    }

    @Override
    public Set<? extends IDagNode<NodeContext, Result>> theEndsNodes() {
        return ends;
    }

    @Override
    public Collection<AbstractDagNode<NodeContext, Result>> allNodes() {
        return nodes.values();
    }

    /**
     * Returns the internal map itself, so changes made through it alter this dag's nodes.
     */
    @Override
    public Map<String, AbstractDagNode<NodeContext, Result>> allNodesAsMap() {
        return nodes;
    }

    @Override
    public int getTimeoutInMillis() {
        return dagContext.getTimeoutInMillis();
    }

    @Override
    public void setTimeoutInMillis(int timeoutInMillis) {
        dagContext.setTimeoutInMillis(timeoutInMillis);
    }

    @Override
    public boolean isTrackTimeout() {
        return dagContext.isTrackTimeout();
    }

    @Override
    public void setTrackTimeout(boolean trackTimeout) {
        dagContext.setTrackTimeout(trackTimeout);
    }

    @Override
    public boolean isDebugMode() {
        return dagContext.isDebugMode();
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        dagContext.setDebugMode(debugMode);
    }

    @Override
    public boolean isTrackMetrics() {
        return dagContext.isTrackMetrics();
    }

    @Override
    public void setTrackMetrics(boolean trackMetrics) {
        dagContext.setTrackMetrics(trackMetrics);
    }

    @Override
    public DefaultDag<NodeContext, Result> attachNodeContext(NodeContext nodeContext) {

        // share all mutable attribute struct
        DagContext<NodeContext, Result> dagContextShare = dagContext.share();
        // The node context goes onto the shared copy, so the template's own context is not given
        // this request's data.
        dagContextShare.attachNodeContext(nodeContext);
        // onCreating fires with the shared context's start time, before the nodes are copied.
        if (!dagContextShare.getDagListeners().isEmpty()) {
            for (IDagListener<NodeContext, Result> dagListener : dagContextShare.getDagListeners()) {
                dagListener.onCreating(dagContextShare.getNodeContext(), dagContextShare.getStartTime());
            }
        }

        // share all nodes
        Map<String, AbstractDagNode<NodeContext, Result>> nodesShare = new LinkedHashMap<>(nodes.size());
        // The new map is filled only through doShare on the start nodes, so it relies on doShare
        // to add each node it reaches.
        for (AbstractDagNode<NodeContext, Result> startNode : starts) {
            startNode.doShare(nodesShare);
        }

        // `of` runs again on the copies: node state is prepared against the shared context, starts
        // and ends are recomputed, and onReady fires.
        return of(id, dagContextShare, nodesShare);
    }

    @Override
    public void executeAsync(CompletableFuture<Result> dagCompletableFuture) {

        final NodeContext nodeContext = dagContext.getNodeContext();
        // Fails before any status change, so calling this on a template that never got
        // attachNodeContext leaves its status untouched.
        if (nodeContext == null) {
            throw DagException.of("NodeContext cannot be null, make sure use `attachNodeContext` correctly!");
        }

        DagRuntimeStatus<NodeContext, Result> dagRuntimeStatus = dagContext.getDagRuntimeStatus();
        // The transition to SCHEDULE is the gate. If DagRuntimeStatus refuses it, for example
        // because the instance was already scheduled, a DagException names the dag and its current
        // status.
        boolean changeSuccess = dagRuntimeStatus.tryChangeDagStatus(DagStatus.SCHEDULE);
        if (!changeSuccess) {
            throw DagException.of(String.format("dag[%s] current status is %s, cannot change to %s",
                    dagRuntimeStatus.dag().toString(), dagRuntimeStatus.curDagStatus(), DagStatus.SCHEDULE));
        }
        // Stored in the runtime status so cancel and curCompletableFuture act on this same future.
        dagRuntimeStatus.setDagCompletableFuture(dagCompletableFuture);

        // With NoTrackDagMetrics these calls do nothing. With DefaultDagMetrics they record the id
        // and the context's start time.
        IDagMetrics debugMetrics = dagContext.getDebugMetrics();
        debugMetrics.setDagId(id);
        debugMetrics.setStartTime(dagContext.getStartTime());

        if (!dagContext.getDagListeners().isEmpty()) {
            for (IDagListener<NodeContext, Result> dagListener : dagContext.getDagListeners()) {
                dagListener.onSchedule(nodeContext);
            }
        }

        // init timeout task
        dagContext.trackTimeout(dagCompletableFuture);

        // Each start node becomes one task. Only submission errors are caught here, such as a
        // rejected task. They mark the dag FAILED and complete the future exceptionally, while
        // tasks already submitted keep running. Errors inside tasks happen on pool threads, not
        // here.
        try {
            for (AbstractDagNode<NodeContext, Result> start : starts) {
                dagContext.getDagTaskManager().execute(() -> {
                    // Every start task tries the RUNNING transition. onRunning fires only in a
                    // task whose change succeeds, so how often it fires depends on
                    // DagRuntimeStatus.
                    boolean firstRunning = dagContext.getDagRuntimeStatus().tryChangeDagStatus(DagStatus.RUNNING);
                    if (firstRunning && !dagContext.getDagListeners().isEmpty()) {
                        for (IDagListener<NodeContext, Result> dagListener : dagContext.getDagListeners()) {
                            dagListener.onRunning(nodeContext);
                        }
                    }
                    // All start nodes share one future. Moving on to downstream nodes is done
                    // inside the node's execute.
                    start.execute(dagCompletableFuture);
                });
            }
        } catch (Throwable ex) {
            dagRuntimeStatus.tryChangeDagStatus(DagStatus.FAILED);
            DagException.failed(dagCompletableFuture, ex);
        }

        // The finish hook and markEndTime here are registered only when at least one listener
        // exists. If the future has already completed, whenComplete runs the hook at once on this
        // thread.
        if (!dagContext.getDagListeners().isEmpty()) {
            dagCompletableFuture.whenComplete((result, ex) -> {
                for (IDagListener<NodeContext, Result> dagListener : dagContext.getDagListeners()) {
                    dagListener.onFinish(nodeContext, result, ex, dagContext.getDagRuntimeStatus().curDagStatus());
                }
                dagContext.getDebugMetrics().markEndTime();
            });
        }

    }

    /**
     * executeAsync can throw synchronously, for a null context or a refused status, before
     * whenComplete is attached. In that case the callback is never called and the exception
     * reaches the caller.
     */
    @Override
    public void executeAsync(IDagCallback<NodeContext, Result> dagCallback) {

        CompletableFuture<Result> completableFuture = new CompletableFuture<>();
        executeAsync(completableFuture);

        completableFuture.whenComplete((result, ex) -> {
            // An exception from the callback itself is logged and swallowed, so it cannot fail the
            // future's other dependents.
            try {
                if (ex != null) {
                    dagCallback.onFailure(curNodeContext(), ex);
                } else {
                    dagCallback.onSuccess(curNodeContext(), result);
                }
            } catch (Throwable throwable) {
                log.error("pay attention! dagCallback exception: ", throwable);
            }
        });
    }

    @Override
    public CompletableFuture<Result> executeAsync() {
        CompletableFuture<Result> completableFuture = new CompletableFuture<>();
        executeAsync(completableFuture);
        return completableFuture;
    }

    /**
     * Blocks until the future completes. Interruption, ExecutionException or cancellation are all
     * rethrown as a DagException that keeps the original message and cause.
     */
    @Override
    public Result executeAndReturn() {
        CompletableFuture<Result> completableFuture = executeAsync();
        try {
            return completableFuture.get();
        } catch (Throwable t) {
            throw DagException.of(t.getMessage(), t);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        DagRuntimeStatus<NodeContext, Result> dagRuntimeStatus = dagContext.getDagRuntimeStatus();
        // Succeeds only if the CANCELLED transition is allowed. It then marks the end time and
        // completes the stored future exceptionally with "cancelled".
        boolean changeSuccess = dagRuntimeStatus.tryChangeDagStatus(DagStatus.CANCELLED);
        if (!changeSuccess) {
            return false;
        }
        dagContext.getDebugMetrics().markEndTime();
        DagException.failed(dagRuntimeStatus.dagCompletableFuture(), "cancelled");
        return true;
    }

    @Override
    public IDagMetricsView dagDebugMetrics() {
        return dagContext.getDebugMetrics();
    }

    @Override
    public DotGraph toDotGraph() {
        // DotGraph gets a copy of the node list, not the live map view.
        return DotGraph.of(id, new ArrayList<>(nodes.values()));
    }

    @Override
    public String toString() {
        // Yields e.g. "Dag#order@3" for id "order" and sequence number 3.
        return "Dag#" + id + "@" + seqNo;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public String getId() {
        return id;
    }

    public DagContext<NodeContext, Result> getDagContext() {
        return dagContext;
    }

    public Set<AbstractDagNode<NodeContext, Result>> getStarts() {
        return starts;
    }

    public Set<AbstractDagNode<NodeContext, Result>> getEnds() {
        return ends;
    }

    public Map<String, AbstractDagNode<NodeContext, Result>> getNodes() {
        return nodes;
    }

}
