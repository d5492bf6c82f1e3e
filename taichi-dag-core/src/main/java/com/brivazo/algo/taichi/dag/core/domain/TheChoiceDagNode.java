/*
 * Decision node that runs a node function instead of a task and releases only the children
 * registered under the value that function returns. Children of every other value get their
 * unfinished-parent count lowered and are marked done at zero, so joins below skipped branches do
 * not stall. The function runs inline or, when async, completes on the DAG task manager; both
 * paths end in handleChoice or trackFailedStatus. Until a choice is made, outDegree is empty and
 * the node reports every branch as its children; afterwards it reports only the chosen one.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IDagNodeListener;
import com.brivazo.algo.taichi.dag.core.INodeFunction;
import com.brivazo.algo.taichi.dag.core.ITrackChoiceResult;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 逻辑单选节点：根据 nodeFunction 的结果只触发其中一个分支
 */
public class TheChoiceDagNode<NodeContext, Result, NodeFunctionResult> extends AbstractDagNode<NodeContext, Result> {
    private static final Logger log = LoggerFactory.getLogger(TheChoiceDagNode.class);
    private final INodeFunction<NodeContext, NodeFunctionResult> nodeFunction;
    /**
     * Branch table from function result to child set; each key is compared with equals against the
     * returned result.
     */
    private final Map<NodeFunctionResult, Set<AbstractDagNode<NodeContext, Result>>> choiceMap = new ConcurrentHashMap<>();
    /**
     * Holds only the chosen branch, filled in handleChoice just before the children are
     * dispatched.
     */
    private final Set<AbstractDagNode<NodeContext, Result>> outDegree = new LinkedHashSet<>(8);

    public TheChoiceDagNode(String id, INodeFunction<NodeContext, NodeFunctionResult> nodeFunction) {
        // No node task is passed; this node runs its nodeFunction instead.
        super(id, null);
        this.nodeFunction = nodeFunction;
    }

    public TheChoiceDagNode(String id, String subDagId, INodeFunction<NodeContext, NodeFunctionResult> nodeFunction) {
        super(id, subDagId, null);
        this.nodeFunction = nodeFunction;
    }

    @Override
    protected void doExecute(CompletableFuture<Result> dagCompletableFuture) {
        if (nodeFunction.isAsync()) {
            CompletableFuture<NodeFunctionResult> resultCompletableFuture = nodeFunction
                    .executeAsync(dagContext.getNodeContext());
            // A null future from an async function is treated as a failure rather than waited on.
            if (resultCompletableFuture == null) {
                trackFailedStatus(dagCompletableFuture, this.id + " async function is invalid.");
                return;
            }

            // Registers the function's future with the DAG context's timeout tracking before the
            // completion callback is attached.
            dagContext.trackTimeout(resultCompletableFuture);
            resultCompletableFuture.whenCompleteAsync((result, ex) -> {
                if (dagCompletableFuture.isDone()) {
                    // 提前快速结束
                    markNodeEnd();
                    return;
                }
                // 设置上下文
                setDagRuntimeContext();
                if (ex != null) {
                    trackFailedStatus(dagCompletableFuture, ex);
                    return;
                }
                // Errors thrown while resolving the branch or dispatching children are reported as
                // this node's failure instead of being lost inside the callback.
                try {
                    handleChoice(dagCompletableFuture, result);
                } catch (Throwable innerEx) {
                    trackFailedStatus(dagCompletableFuture, innerEx);
                }
            }, dagContext.getDagTaskManager());
        } else {
            try {
                NodeFunctionResult result = nodeFunction.execute(dagContext.getNodeContext());
                this.handleChoice(dagCompletableFuture, result);
            } catch (Throwable ex) {
                trackFailedStatus(dagCompletableFuture, ex);
            }
        }
    }

    @Override
    protected Collection<AbstractDagNode<NodeContext, Result>> fetchOutDegreeNodes() {
        // Before handleChoice fills outDegree, this returns the union of all branches.
        if (outDegree.isEmpty()) {
            return fetchTobeMarkDoneChildNodes();
        }
        return outDegree;
    }

    @Override
    protected Set<AbstractDagNode<NodeContext, Result>> fetchTobeMarkDoneChildNodes() {
        // Built fresh on each call. A child listed under several keys appears once, in the order
        // the map's iteration first reaches it.
        Set<AbstractDagNode<NodeContext, Result>> outDegree = new LinkedHashSet<>(8);
        for (Set<AbstractDagNode<NodeContext, Result>> outDegreeChoice : choiceMap.values()) {
            outDegree.addAll(outDegreeChoice);
        }
        return outDegree;
    }

    @Override
    public boolean isStartNode() {
        return inDegree.isEmpty();
    }

    @Override
    public boolean isChoiceNode() {
        return true;
    }

    @Override
    public boolean isLeafNode() {
        // Always false, even before any branch has been registered.
        return false;
    }

    @Override
    public AbstractDagNode<NodeContext, Result> doShare(Map<String, AbstractDagNode<NodeContext, Result>> nodes) {
        AbstractDagNode<NodeContext, Result> exists = nodes.get(id);
        if (exists != null) {
            return exists;
        }
        // The copy starts with no chosen branch: only choiceMap is copied, each key getting its
        // own new child set, while outDegree stays empty.
        TheChoiceDagNode<NodeContext, Result, NodeFunctionResult> shareNode = new TheChoiceDagNode<>(id,
                subDagId, nodeFunction);
        nodes.put(id, shareNode);
        copyShareNode(nodes, inDegree, shareNode.inDegree);
        for (Map.Entry<NodeFunctionResult, Set<AbstractDagNode<NodeContext, Result>>> choiceEntry : choiceMap
                .entrySet()) {
            Set<AbstractDagNode<NodeContext, Result>> outDegreeOld = choiceEntry.getValue();
            Set<AbstractDagNode<NodeContext, Result>> outDegreeNew = new LinkedHashSet<>(outDegreeOld.size());
            copyShareNode(nodes, outDegreeOld, outDegreeNew);
            shareNode.choiceMap.put(choiceEntry.getKey(), outDegreeNew);
        }
        return shareNode;
    }

    private void handleChoice(CompletableFuture<Result> dagCompletableFuture, NodeFunctionResult result)
            throws Exception {
        if (dagCompletableFuture.isDone()) {
            // 提前快速结束
            markNodeEnd();
            return;
        }
        // Listeners and markNodeEnd run before any branch is resolved, including when the branch
        // lookup later fails.
        for (IDagNodeListener<NodeContext> listener : dagContext.getDagNodeListeners()) {
            listener.afterExecute(id, this.dagContext.getNodeContext());
        }
        markNodeEnd();
        if (dagContext.getNodeContext() instanceof ITrackChoiceResult) {
            // track choice result context
            ((ITrackChoiceResult) dagContext.getNodeContext()).trackChoiceResult(this.id, result);
        }
        // Every unchosen branch counts as finished for its children. A child reaching zero
        // unfinished parents is marked done so that nodes waiting on it are not left pending. A
        // child listed under several keys is counted once, and not here when it is in the chosen
        // branch, since dispatch counts it then.
        Set<AbstractDagNode<NodeContext, Result>> outDegreeChoice = null;
        Set<AbstractDagNode<NodeContext, Result>> unchosen = new LinkedHashSet<>(8);
        for (Map.Entry<NodeFunctionResult, Set<AbstractDagNode<NodeContext, Result>>> entry : this.choiceMap.entrySet()) {
            // A null result matches no key, since ConcurrentHashMap holds no null keys. Every
            // child then lands in unchosen and the failure below is tracked.
            if (entry.getKey().equals(result)) {
                outDegreeChoice = entry.getValue();
                continue;
            }
            unchosen.addAll(entry.getValue());
        }
        if (outDegreeChoice != null) {
            // Example: with {A:[x,y], B:[y,z]} and result A, unchosen starts as {y,z}, loses x and
            // y, and leaves {z}, so only z has its parent count lowered.
            unchosen.removeAll(outDegreeChoice);
        }
        // 非真实可执行节点，需要完成标记
        for (AbstractDagNode<NodeContext, Result> outNode : unchosen) {
            // 直接操作 AbstractDagNode 内部状态
            int parentUnfinishedNum = outNode.decrementParentUnfinishedNumAndGet();
            if (parentUnfinishedNum == 0) {
                outNode.markTaskDone();
            }
        }
        if (outDegreeChoice == null || outDegreeChoice.isEmpty()) {
            // 如果是选择结点，即 nodeFunction 节点，其 dagChildrenNodes 列表一定不为空
            trackFailedStatus(dagCompletableFuture,
                    "invalid state: TheChoiceDagNode outDegree is empty! exec result: " + result);
            return;
        }
        // Checked again because the DAG may have finished while the unchosen branches were being
        // settled.
        if (dagCompletableFuture.isDone()) {
            // 提前快速结束
            markNodeEnd();
            return;
        }
        // From here on, fetchOutDegreeNodes returns only the chosen branch instead of the union of
        // all branches.
        outDegree.addAll(outDegreeChoice);
        prepareOrExecuteChildTask(dagCompletableFuture);
    }

    public INodeFunction<NodeContext, NodeFunctionResult> getNodeFunction() {
        return nodeFunction;
    }

    /**
     * Returns the live map, not a copy; DotGraph reads it to draw one labelled edge per key and
     * child.
     */
    public Map<NodeFunctionResult, Set<AbstractDagNode<NodeContext, Result>>> getChoiceMap() {
        return choiceMap;
    }

    public Set<AbstractDagNode<NodeContext, Result>> getOutDegree() {
        return outDegree;
    }

}
