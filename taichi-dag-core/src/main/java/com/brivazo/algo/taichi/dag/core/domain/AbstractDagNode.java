/*
 * Runs one node of a DAG as part of a walk driven by completion events. initState sets the count
 * of unfinished parents from the in-degree set. execute checks the DAG future, the DAG status,
 * that count and the time left, then runs the wrapped task in one of three ways: inline, on the
 * task's own executor, or asynchronously. When the task finishes, afterExecute either counts down
 * the DAG's unfinished leaves, completing the DAG future at zero, or decrements each child's
 * counter and starts the children that reach zero. Failures move the DAG to FAILED and fail the
 * future; share copies the graph through doShare, reusing copies by id.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.DagRuntimeContext;
import com.brivazo.algo.taichi.dag.core.IDagNode;
import com.brivazo.algo.taichi.dag.core.IDagNodeListener;
import com.brivazo.algo.taichi.dag.core.INodeTask;
import com.brivazo.algo.taichi.dag.core.exception.DagException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class: AbstractDagNode
 * @descrption: 抽象DAG单个节点（可以通过实现 `INodeTask` 接口中立转换为 DAG 节点）
 */
public abstract class AbstractDagNode<NodeContext, Result> implements IDagNode<NodeContext, Result> {

    private static final Logger log = LoggerFactory.getLogger(AbstractDagNode.class);

    // ====================== Setter 参数
    /**
     * DAG节点唯一标识符
     */
    protected final String id;

    /**
     * 子Dag执行的只负责设置，不能动化参与流程控制
     */
    protected String subDagId;

    /**
     * 所属dagContext上下文
     */
    protected DagContext<NodeContext, Result> dagContext;

    /**
     * 背后真实的节点任务
     */
    protected final INodeTask<NodeContext, Result> nodeTask;

    // ====================== 上下文信息
    /**
     * 未完成的入度节点数量(父节点)
     */
    protected final AtomicInteger parentUnfinishedNum = new AtomicInteger(0);

    /**
     * 入度节点(父节点)
     */
    protected final Set<AbstractDagNode<NodeContext, Result>> inDegree = new LinkedHashSet<>(8);

    /**
     * @param id       DAG节点唯一标识符，一个DAG中唯一即可
     * @param nodeTask 节点内容
     */
    public AbstractDagNode(String id, INodeTask<NodeContext, Result> nodeTask) {
        // Starts with no sub-DAG id; fillSubDagIdIfNotExists can fill it in later.
        this(id, null, nodeTask);
    }

    /**
     * @param id       DAG节点唯一标识符，一个DAG中唯一即可
     * @param subDagId 子Dag节点唯一标识符，主要用于区别子Dag节点
     * @param nodeTask 节点内容
     */
    public AbstractDagNode(String id, String subDagId, INodeTask<NodeContext, Result> nodeTask) {
        this.id = id;
        this.subDagId = subDagId;
        this.nodeTask = nodeTask;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String subDagId() {
        return subDagId;
    }

    public void fillSubDagIdIfNotExists(String subDagId) {
        // An id given earlier, in the constructor or by a previous call, is kept, so only the
        // first non-null value sticks.
        if (this.subDagId == null) {
            this.subDagId = subDagId;
        }
    }

    @Override
    public void initState(DagContext<NodeContext, Result> dagContext) {
        this.dagContext = dagContext;
        // Counts the parents currently in inDegree, so every edge must be added before this runs,
        // and it must run before execute because execute reads dagContext. A root node with an
        // empty inDegree starts at 0 and is ready at once.
        parentUnfinishedNum.set(inDegree.size());
        for (IDagNodeListener<NodeContext> listener : dagContext.getDagNodeListeners()) {
            listener.onInit(id, dagContext.getNodeContext());
        }
    }

    protected int decrementParentUnfinishedNumAndGet() {
        return parentUnfinishedNum.decrementAndGet();
    }

    @Override
    public boolean isAllParentTaskDone() {
        return parentUnfinishedNum.get() == 0;
    }

    @Override
    public void execute(CompletableFuture<Result> dagCompletableFuture) {
        // On any failed gate the node does nothing more here, and no child is started from this
        // call.
        if (isStateInvalid(dagCompletableFuture)) {
            return;
        }
        // Dag Runtime Context
        setDagRuntimeContext();
        // debug metrics
        dagContext.getDebugMetrics().markDagNodeStart(id);

        // listener before
        for (IDagNodeListener<NodeContext> listener : dagContext.getDagNodeListeners()) {
            listener.beforeExecute(id, dagContext.getNodeContext());
        }

        // 顺次执行
        doExecute(dagCompletableFuture);
    }

    @Override
    public Collection<? extends IDagNode<NodeContext, Result>> inDegreeNodes() {
        return inDegree;
    }

    @Override
    public Collection<? extends IDagNode<NodeContext, Result>> outDegreeNodes() {
        return fetchOutDegreeNodes();
    }

    /**
     * Copies parents before this node and records each parent copy under the parent's id, so the
     * final doShare and any copyShareNode it calls find those copies in the map instead of copying
     * them again. Example: with parents A and B the map holds {A: A', B: B'} before this node's
     * doShare runs.
     */
    @Override
    public AbstractDagNode<NodeContext, Result> share() {
        // 从入度节点开始往下share，避免循环share
        Map<String, AbstractDagNode<NodeContext, Result>> nodes = new HashMap<>();
        for (AbstractDagNode<NodeContext, Result> dagNode : inDegree) {
            AbstractDagNode<NodeContext, Result> shareNode = dagNode.doShare(nodes);
            nodes.put(dagNode.id, shareNode);
        }
        return doShare(nodes);
    }

    protected boolean isStateInvalid(CompletableFuture<Result> dagCompletableFuture) {
        // If the DAG has already finished or left RUNNING, the node only records its end in the
        // metrics and stops this branch.
        if (dagCompletableFuture.isDone() || !DagStatus.RUNNING.equals(dagContext.getDagRuntimeStatus().curDagStatus())) {
            markNodeEnd();
            return true;
        }
        // Parents still pending: nothing is recorded. The node is run later by the parent whose
        // prepareOrExecuteChildTask drops its counter to zero.
        if (!isAllParentTaskDone()) {
            return true;
        }
        if (dagContext.isDagTimeout(dagContext.timeLeftInMillis())) {
            // no mark node done
            return true;
        }
        return false;
    }

    protected void doExecute(CompletableFuture<Result> dagCompletableFuture) {
        // An async task is always given a future. A sync task runs on its own executor when it
        // reports one, and otherwise inline on the calling thread.
        if (nodeTask.isAsync()) {
            doExecuteASync(dagCompletableFuture);
        } else {
            Executor nodeExecutorOrNull = nodeTask.nodeExecutorOrNull();
            if (nodeExecutorOrNull != null) {
                // 同步任务需要提交到执行器执行
                nodeExecutorOrNull.execute(() -> {
                    // 需要在新线程中需要重新设置线程上下文
                    setDagRuntimeContext();
                    doExecuteSync(dagCompletableFuture);
                    // 同样，别忘记清理数据
                    resetDagRuntimeContext();
                });
            } else {
                // async == false && nodeExecutor == null 用于极简场景
                doExecuteSync(dagCompletableFuture);
            }
        }
    }

    protected void doExecuteSync(CompletableFuture<Result> dagCompletableFuture) {
        try {
            // Runs on the current thread. Any Throwable from the task, from listeners or from
            // afterExecute is caught below and turned into DAG failure.
            nodeTask.execute(dagContext.getNodeContext());

            // The DAG may have finished while the task ran. In that case the end is recorded, but
            // listeners, leaf counting and children are all skipped.
            if (dagCompletableFuture.isDone()) {
                markNodeEnd();
                return;
            }

            afterExecute(dagCompletableFuture);
        } catch (Throwable ex) {
            trackFailedStatus(dagCompletableFuture, ex);
        }
    }

    protected void doExecuteASync(CompletableFuture<Result> dagCompletableFuture) {
        CompletableFuture<Result> nodeCompletableFuture = nodeTask.executeAsync(dagContext.getNodeContext());
        // A null future is treated as a failure carrying a message that contains the node id.
        if (nodeCompletableFuture == null) {
            trackFailedStatus(dagCompletableFuture, id + " async task is invalid.");
            return;
        }

        // The node future is handed to the DAG context's timeout tracking before the completion
        // callback is attached.
        dagContext.trackTimeout(nodeCompletableFuture);
        // The callback runs on the DAG task manager. Exceptions from afterExecute are caught
        // inside it, because the stage returned by whenCompleteAsync is discarded and would
        // otherwise hide them.
        nodeCompletableFuture.whenCompleteAsync((result, ex) -> {
            // 非主dag线程需要重新设置dagId
            if (dagCompletableFuture.isDone()) {
                markNodeEnd();
                return;
            }
            setDagRuntimeContext();

            if (ex != null) {
                trackFailedStatus(dagCompletableFuture, ex);
            } else {
                try {
                    afterExecute(dagCompletableFuture);
                } catch (Throwable innerEx) {
                    trackFailedStatus(dagCompletableFuture, innerEx);
                }
            }
        }, dagContext.getDagTaskManager());
    }

    /**
     * 后置执行任务
     * @throws Exception 任务执行错误导致的异常
     */
    protected void afterExecute(CompletableFuture<Result> dagCompletableFuture) throws Exception {
        // Listeners run before the node is marked ended and before any child starts. A listener
        // that throws stops the children and fails the DAG through the caller's catch.
        for (IDagNodeListener<NodeContext> listener : dagContext.getDagNodeListeners()) {
            listener.afterExecute(id, dagContext.getNodeContext());
        }

        // 标识当前节点任务已完成
        markNodeEnd();
        // The DAG-wide leaf counter is decremented atomically, so only the last leaf sees 0.
        // Example: with 3 leaves the calls return 2, 1 and 0, and only the third sets the result,
        // sets SUCCESS and completes the future, in that order.
        if (isLeafNode()) {
            int dagLeafUnFinishCnt = dagContext.getDagRuntimeStatus().decrementLeafNodeUnFinishCntAndGet();

            if (dagLeafUnFinishCnt == 0) {
                dagContext.completeAndSetResult();
                dagContext.getDagRuntimeStatus().tryChangeDagStatus(DagStatus.SUCCESS);
                dagCompletableFuture.complete(dagContext.getResult());
            }
        } else {
            prepareOrExecuteChildTask(dagCompletableFuture);
        }
    }

    /**
     * Marks this node done without running its task, and only once its parent counter is zero; it
     * then passes the mark on to its children.
     */
    protected void markTaskDone() {
        if (!isAllParentTaskDone()) {
            return;
        }

        markChildTaskDone();
    }


    /**
     * 任务开始执行前，提前完成出度节点任务（入度）的初始化准备工作，避免线程切换
     * @throws Exception 执行异常
     */
    protected void prepareOrExecuteChildTask(CompletableFuture<Result> completableFuture) throws Exception {
        if (isLeafNode()) {
            return;
        }
        Collection<AbstractDagNode<NodeContext, Result>> outDegree = fetchOutDegreeNodes();
        List<AbstractDagNode<NodeContext, Result>> pendingExecNodes = new ArrayList<>(outDegree.size());
        for (AbstractDagNode<NodeContext, Result> outNode : outDegree) {
            // The decrement is atomic, so for each child exactly one parent sees 0, and that child
            // is started once.
            int nowLeft = outNode.decrementParentUnfinishedNumAndGet();
            if (nowLeft == 0) {
                pendingExecNodes.add(outNode);
            }
        }

        if (!pendingExecNodes.isEmpty()) {
            int maxIdx = pendingExecNodes.size() - 1;

            // If this node's task has its own executor, every ready child is submitted to the DAG
            // task manager. Otherwise the last ready child runs inline on this thread. Example:
            // with 3 ready children and no executor, indices 0 and 1 are submitted and index 2
            // runs here.
            boolean isCustomExecutorThread = nodeTask != null && nodeTask.nodeExecutorOrNull() != null;
            for (int i = 0; i <= maxIdx; i++) {
                AbstractDagNode<NodeContext, Result> pendingNode = pendingExecNodes.get(i);
                if (i == maxIdx && !isCustomExecutorThread) {
                    pendingNode.execute(completableFuture);
                } else {
                    // 需要放入任务队列执行
                    dagContext.getDagTaskManager().execute(() -> {
                        pendingNode.execute(completableFuture);
                    });
                }
            }
        }
    }

    /**
     * A leaf counts itself off the DAG's unfinished leaves, but here the result is not checked. A
     * non-leaf decrements the counter of each child from fetchTobeMarkDoneChildNodes and
     * recursively marks the children that reach zero.
     */
    protected void markChildTaskDone() {
        if (isLeafNode()) {
            dagContext.getDagRuntimeStatus().decrementLeafNodeUnFinishCntAndGet();
            return;
        }

        Collection<AbstractDagNode<NodeContext, Result>> outDegree = fetchTobeMarkDoneChildNodes();
        for (AbstractDagNode<NodeContext, Result> outNode : outDegree) {
            int parentUnfinishedNum = outNode.decrementParentUnfinishedNumAndGet();
            if (parentUnfinishedNum == 0) {
                outNode.markTaskDone();
            }
        }
    }

    /**
     * 子类需要只执行直接相连的子节点，避免多次重复执行
     */
    protected abstract Collection<AbstractDagNode<NodeContext, Result>> fetchTobeMarkDoneChildNodes();

    /**
     * 获取出度节点
     */
    protected abstract Collection<AbstractDagNode<NodeContext, Result>> fetchOutDegreeNodes();

    /**
     * 依据当前节点分享新节点
     * <p>
     * nodes copy 节点，用于去重
     *
     * @return share 节点
     */
    public abstract AbstractDagNode<NodeContext, Result> doShare(Map<String, AbstractDagNode<NodeContext, Result>> nodes);

    /**
     * Each source node maps to its copy by id: an existing copy is reused, otherwise one is made
     * with doShare and stored. Shared nodes are therefore copied once, and the destination set
     * gets the copies rather than the originals.
     */
    protected void copyShareNode(Map<String, AbstractDagNode<NodeContext, Result>> nodes,
                                 Set<AbstractDagNode<NodeContext, Result>> source,
                                 Set<AbstractDagNode<NodeContext, Result>> destination) {
        for (AbstractDagNode<NodeContext, Result> sourceNode : source) {
            AbstractDagNode<NodeContext, Result> sourceShareNode = nodes.get(sourceNode.id);
            if (sourceShareNode == null) {
                sourceShareNode = sourceNode.doShare(nodes);
                nodes.put(sourceNode.id, sourceShareNode);
            }
            destination.add(sourceShareNode);
        }
    }

    /**
     * Moves the DAG to FAILED, records the node end in the metrics, then hands the future and the
     * cause to DagException.failed.
     */
    protected void trackFailedStatus(CompletableFuture<?> completableFuture, Throwable ex) {
        dagContext.getDagRuntimeStatus().tryChangeDagStatus(DagStatus.FAILED);
        markNodeEnd();
        DagException.failed(completableFuture, ex);
    }

    protected void trackFailedStatus(CompletableFuture<?> completableFuture, String message) {
        dagContext.getDagRuntimeStatus().tryChangeDagStatus(DagStatus.FAILED);
        markNodeEnd();
        DagException.failed(completableFuture, message);
    }


    protected void markNodeEnd() {
        dagContext.getDebugMetrics().markDagNodeEnd(id);
    }

    /**
     * Stores the DAG id and this node id in DagRuntimeContext. It is called again on each new
     * thread that runs this node's code.
     */
    protected void setDagRuntimeContext() {
        DagRuntimeContext.dagId(dagContext.getDagRuntimeStatus().dag().id());
        DagRuntimeContext.nodeId(id);
    }

    protected void resetDagRuntimeContext() {
        DagRuntimeContext.reset();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, so two nodes with the same id count as one in inDegree and in
        // the share map, even across subclasses.
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractDagNode<?, ?>)) {
            return false;
        }
        final AbstractDagNode<?, ?> node = (AbstractDagNode<?, ?>) o;
        return Objects.equals(id, node.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }

    @Override
    public String getOperatorDesc() {
        // Returns an empty string when there is no task.
        return nodeTask != null ? nodeTask.toString() : "";
    }

    // --------------- getter ---------------
    public String getId() {
        return id;
    }

    public String getSubDagId() {
        return subDagId;
    }

    public DagContext<NodeContext, Result> getDagContext() {
        return dagContext;
    }

    public INodeTask<NodeContext, Result> getNodeTask() {
        return nodeTask;
    }

    /**
     * Returns the live counter, so changing it changes what isAllParentTaskDone reports.
     */
    public AtomicInteger getParentUnfinishedNum() {
        return parentUnfinishedNum;
    }

    /**
     * Returns the live set; initState counts edges added here.
     */
    public Set<AbstractDagNode<NodeContext, Result>> getInDegree() {
        return inDegree;
    }

}
