/*
 * Tracks one DAG run: its status, the DAG bound to it, its result future and how many end nodes
 * are still unfinished. init binds the DAG only while the status is CREATED, then moves it to
 * READY and loads the counter.
 */
package com.brivazo.algo.taichi.dag.core;

import com.brivazo.algo.taichi.dag.core.domain.DagStatus;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DagRuntimeStatus<NodeContext, Result> {

    private final AtomicReference<DagStatus> dagStatusRef;
    private final AtomicInteger leafNodeUnFinishCnt;

    private volatile IDag<NodeContext, Result> dag;
    private volatile CompletableFuture<Result> dagCompletableFuture;

    public DagRuntimeStatus() {
        this.dagStatusRef = new AtomicReference<>(DagStatus.CREATED);
        // A value of -1 means init has not run yet.
        this.leafNodeUnFinishCnt = new AtomicInteger(-1);
    }

    public void init(IDag<NodeContext, Result> dag) {
        // A second init, or any init after the status has left CREATED, is ignored.
        if (this.dag != null || !DagStatus.CREATED.equals(dagStatusRef.get())) {
            return;
        }
        this.dag = dag;
        tryChangeDagStatus(DagStatus.READY);
        // A DAG with 2 end nodes starts at 2, and decrementLeafNodeUnFinishCntAndGet returns 0 on
        // the second decrement.
        this.leafNodeUnFinishCnt.set(dag.getEndsNodeCnt());
    }

    public IDag<NodeContext, Result> dag() {
        return dag;
    }

    public void setDagCompletableFuture(CompletableFuture<Result> completableFuture) {
        // The first future set is kept and later ones are ignored.
        if (this.dagCompletableFuture == null) {
            this.dagCompletableFuture = completableFuture;
        }
    }

    public CompletableFuture<Result> dagCompletableFuture() {
        return this.dagCompletableFuture;
    }

    public DagStatus curDagStatus() {
        return this.dagStatusRef.get();
    }

    /**
     * Retries when the compare-and-set fails because of a concurrent change. It returns false at
     * once if DagStatus.canChangeTo refuses the current-to-new transition.
     */
    public boolean tryChangeDagStatus(DagStatus newStatus) {
        // spin
        while (true) {
            DagStatus oldStatus = dagStatusRef.get();
            if (oldStatus.canChangeTo(newStatus)) {
                if (dagStatusRef.compareAndSet(oldStatus, newStatus)) {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    public int leafNodeUnFinishCnt() {
        return leafNodeUnFinishCnt.get();
    }

    public int decrementLeafNodeUnFinishCntAndGet() {
        return leafNodeUnFinishCnt.decrementAndGet();
    }
}
