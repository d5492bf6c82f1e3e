/*
 * Holds the per-run state of one DAG execution: the task manager used to schedule timeout checks,
 * a fresh runtime status, the attached node context, the result and the result extractor. The
 * validator and listener lists are passed by reference, so every context made by share() adds to
 * and reads the same lists. Config values are copied from the global DagConfig at construction and
 * can then be overridden per context through the IDagConfig setters. The timeout is measured from
 * startTime. timeLeftInMillis gives the remaining budget, isDagTimeout fails the DAG future once
 * the budget is spent, and trackTimeout arms a timer that fails a given future at the deadline.
 * Results flow from attachNodeContext, through setResultExtractor, to completeAndSetResult.
 */
package com.brivazo.algo.taichi.dag.core;

import com.brivazo.algo.taichi.dag.core.domain.DagStatus;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagMetrics;
import com.brivazo.algo.taichi.dag.core.domain.NoTrackDagMetrics;
import com.brivazo.algo.taichi.dag.core.exception.DagException;
import com.brivazo.algo.taichi.reflection.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DagContext<NodeContext, Result> implements IDagConfig, IShare {

    private static final Logger log = LoggerFactory.getLogger(DagContext.class);

    private final IDagTaskManager dagTaskManager;
    private final DagConfig globalDagConfig;
    private final DagRuntimeStatus<NodeContext, Result> dagRuntimeStatus;

    // shared with contexts created by share()
    private final List<IDagValidator<NodeContext, Result>> dagValidators;
    private final List<IDagNodeListener<NodeContext>> dagNodeListeners;
    private final List<IDagListener<NodeContext, Result>> dagListeners;
    // node context ref
    private final AtomicReference<NodeContext> nodeContextRef;
    // result ref
    private final AtomicReference<Result> resultRef;
    /**
     * share() copies the current extractor into a new reference, so a later setResultExtractor on
     * one context does not reach the other.
     */
    private final AtomicReference<IResultExtractor<NodeContext, Result>> resultExtractorRef;

    // runtime
    private long startTime;
    /**
     * This is a new DefaultDagMetrics while metrics are tracked and the NoTrackDagMetrics
     * singleton otherwise, and setTrackMetrics swaps it.
     */
    private IDagMetrics debugMetrics;
    // dy config
    private int timeoutInMillis;
    private boolean trackTimeout;
    private boolean debugMode;
    private boolean trackMetrics;

    /**
     * The lists are stored as given, not copied. The status, node context, result, metrics and
     * start time are always new for each instance.
     */
    DagContext(IDagTaskManager dagTaskManager, DagConfig globalDagConfig,
        List<IDagValidator<NodeContext, Result>> dagValidators,
        List<IDagNodeListener<NodeContext>> dagNodeListeners,
        List<IDagListener<NodeContext, Result>> dagListeners,
        IResultExtractor<NodeContext, Result> resultExtractor
    ) {
        // A null task manager or config fails at once with NullPointerException.
        this.dagTaskManager = Objects.requireNonNull(dagTaskManager);
        this.globalDagConfig = Objects.requireNonNull(globalDagConfig);
        this.dagValidators = dagValidators;
        this.dagNodeListeners = dagNodeListeners;
        this.dagListeners = dagListeners;
        this.dagRuntimeStatus = new DagRuntimeStatus<>();
        this.nodeContextRef = new AtomicReference<>(null);
        this.resultRef = new AtomicReference<>(null);
        this.resultExtractorRef = new AtomicReference<>(resultExtractor);

        if (globalDagConfig.isTrackMetrics()) {
            this.debugMetrics = new DefaultDagMetrics();
        } else {
            this.debugMetrics = NoTrackDagMetrics.INSTANCE;
        }
        // The timeout clock starts at construction, and setStartTime can move it.
        this.startTime = System.currentTimeMillis();
        this.timeoutInMillis = globalDagConfig.getTimeoutInMillis();
        this.trackTimeout = globalDagConfig.isTrackTimeout();
        this.debugMode = globalDagConfig.isDebugMode();
        this.trackMetrics = globalDagConfig.isTrackMetrics();
    }

    public DagContext(IDagTaskManager dagTaskManager) {
        this(dagTaskManager, DagConfig.defaultConfig(), new ArrayList<>(2), new ArrayList<>(2), new ArrayList<>(2),
            null
        );
    }

    public DagContext(IDagTaskManager dagTaskManager, DagConfig globalDagConfig) {
        // A null config is replaced by the default one.
        this(dagTaskManager, globalDagConfig == null ? DagConfig.defaultConfig() : globalDagConfig, new ArrayList<>(2),
            new ArrayList<>(2), new ArrayList<>(2), null
        );
    }

    /**
     * @param nodeContext node context
     */
    public void attachNodeContext(NodeContext nodeContext) {
        // Only the first non-null context sticks, and later calls just log a warning. Attaching
        // null succeeds silently and leaves the reference empty.
        boolean ok = this.nodeContextRef.compareAndSet(null, nodeContext);
        if (!ok) {
            log.warn("Pay attention! method `attachNodeContext` executed multi times.");
        }
    }

    /**
     * Returns false and keeps the existing extractor if one is already set, including one
     * inherited through share().
     */
    public boolean setResultExtractor(IResultExtractor<NodeContext, Result> resultExtractor) {
        return resultExtractorRef.compareAndSet(null, resultExtractor);
    }

    @Override
    public void setTrackMetrics(boolean trackMetrics) {
        // Metrics are swapped only when the value changes. Repeated true calls keep the same
        // DefaultDagMetrics and its data, while going from true to false discards them.
        if (!this.trackMetrics && trackMetrics) {
            this.debugMetrics = new DefaultDagMetrics();
        } else if (this.trackMetrics && !trackMetrics) {
            this.debugMetrics = NoTrackDagMetrics.INSTANCE;
        }
        this.trackMetrics = trackMetrics;
    }

    public void completeAndSetResult() {
        final IResultExtractor<NodeContext, Result> resultExtractor = this.resultExtractorRef.get();
        // Without an extractor the result stays null.
        if (resultExtractor == null) {
            return;
        }
        // The extractor runs on every call, but only the first non-null result is kept. A null
        // result leaves the slot open for a later call.
        this.resultRef.compareAndSet(null, resultExtractor.extract(this.nodeContextRef.get()));
    }

    public NodeContext getNodeContext() {
        return nodeContextRef.get();
    }

    public Result getResult() {
        return resultRef.get();
    }

    /**
     * @return less than 0 would be timeout
     */
    public long timeLeftInMillis() {
        // For example, with startTime 1000 and a timeout of 100 the deadline is 1099. At now =
        // 1099 this returns 0, which isDagTimeout already treats as timed out.
        final long timeoutTime = startTime + timeoutInMillis - 1;
        return timeoutTime - System.currentTimeMillis();
    }

    public boolean isDagTimeout(long timeLeftInMillis) {
        if (timeLeftInMillis <= 0) {
            // Only the caller that wins the switch to TIMEOUT fails the DAG future, but every
            // caller past the deadline gets true.
            if (dagRuntimeStatus.tryChangeDagStatus(DagStatus.TIMEOUT)) {
                DagException.failed(
                    dagRuntimeStatus.dagCompletableFuture(),
                    String.format("DAG timeout after %sms! start:%s - now:%s", timeoutInMillis, startTime,
                        System.currentTimeMillis()
                    )
                );
            }
            return true;
        }
        return false;
    }

    public void trackTimeout(CompletableFuture<?> completableFuture) {
        // With tracking off, nothing is scheduled and this context never fails the future.
        if (!trackTimeout) {
            return;
        }

        long delay = timeLeftInMillis();

        // If the budget is already spent, no timer is armed. isDagTimeout fails the DAG's own
        // future here, not the future passed in.
        if (isDagTimeout(delay)) {
            return;
        }

        // After delay ms, if the future is still pending, the task tries the TIMEOUT status
        // (ignoring whether it succeeds), marks the metrics end time and fails the passed future.
        final ScheduledFuture<?> scheduledFuture = dagTaskManager.schedule(() -> {
            if (!completableFuture.isDone()) {
                dagRuntimeStatus.tryChangeDagStatus(DagStatus.TIMEOUT);
                debugMetrics.markEndTime();
                DagException.failed(
                    completableFuture,
                    String.format("DAG timeout after %sms! start:%s - now:%s", timeoutInMillis, startTime,
                        System.currentTimeMillis()
                    )
                );
            }
        }, delay, TimeUnit.MILLISECONDS);

        // When the future completes by any route, the pending timer is cancelled with interruption
        // so it cannot fire later.
        completableFuture.whenComplete((aVoid, throwable) -> {
            if (!scheduledFuture.isDone() || !scheduledFuture.isCancelled()) {
                scheduledFuture.cancel(true);
            }
        });
    }

    /**
     * A validator whose class holds a DagContext field is rejected with DagException. Only one
     * validator per concrete class is kept, and because the list is shared, this holds across
     * every context made by share().
     */
    public void addDagValidator(IDagValidator<NodeContext, Result> validator) {
        if (validator == null) {
            return;
        }
        checkFieldsCanShare(validator);
        if (addDistinctClass(dagValidators, validator)) {
            log.info("DagContext add DagValidator. class#{}", validator.getClass().getCanonicalName());
        } else {
            log.warn("DagContext skip add same DagValidator. class#{}", validator.getClass().getCanonicalName());
        }
    }

    /**
     * Same rules as addDagValidator: null is ignored, a DagContext field throws, and a repeated
     * class is skipped.
     */
    public void addDagNodeListener(IDagNodeListener<NodeContext> listener) {
        if (listener == null) {
            return;
        }
        checkFieldsCanShare(listener);
        if (addDistinctClass(dagNodeListeners, listener)) {
            log.info("DagContext add DagNodeListener. class#{}", listener.getClass().getCanonicalName());
        } else {
            log.warn("DagContext skip add same DagNodeListener. class#{}", listener.getClass().getCanonicalName());
        }
    }

    public void addDagListener(IDagListener<NodeContext, Result> listener) {
        if (listener == null) {
            return;
        }
        checkFieldsCanShare(listener);
        if (addDistinctClass(dagListeners, listener)) {
            log.info("DagContext add DagListener. class#{}", listener.getClass().getCanonicalName());
        } else {
            log.warn("DagContext skip add same DagListener. class#{}", listener.getClass().getCanonicalName());
        }
    }

    @Override
    public DagContext<NodeContext, Result> share() {
        // The new context shares the task manager, config, the three lists and the current
        // extractor. Its status, node context, result, metrics and start time are new, and its
        // dynamic config restarts from the global config, so setters called on this context are
        // not carried over.
        return new DagContext<>(dagTaskManager, globalDagConfig, dagValidators, dagNodeListeners, dagListeners,
            resultExtractorRef.get()
        );
    }

    private static void checkFieldsCanShare(Object o) {
        // Throws when ReflectionUtil reports a DagContext-typed field in the object's class.
        boolean contains = ReflectionUtil.containsFieldTypeRecursive(o.getClass(), DagContext.class);
        if (contains) {
            throw DagException.of(o.getClass().getCanonicalName() + " cannot contains DagContext field!");
        }
    }

    /**
     * Matches on the exact runtime class, not equals(), so two instances of the same class count
     * as duplicates while a subclass counts as distinct.
     */
    private static <T> boolean addDistinctClass(List<T> list, T element) {
        boolean existsSameClass = list.stream().anyMatch(x -> x.getClass().equals(element.getClass()));
        if (existsSameClass) {
            return false;
        }
        list.add(element);
        return true;
    }

    public IDagTaskManager getDagTaskManager() {
        return dagTaskManager;
    }

    public DagConfig getGlobalDagConfig() {
        return globalDagConfig;
    }

    public DagRuntimeStatus<NodeContext, Result> getDagRuntimeStatus() {
        return dagRuntimeStatus;
    }

    public List<IDagValidator<NodeContext, Result>> getDagValidators() {
        // Returns the live shared list, so changes to it reach every context made by share().
        return dagValidators;
    }

    public List<IDagNodeListener<NodeContext>> getDagNodeListeners() {
        return dagNodeListeners;
    }

    public List<IDagListener<NodeContext, Result>> getDagListeners() {
        return dagListeners;
    }

    /**
     * Exposes the reference itself, so callers can replace the extractor directly.
     */
    public AtomicReference<IResultExtractor<NodeContext, Result>> getResultExtractorRef() {
        return resultExtractorRef;
    }

    public long getStartTime() {
        return startTime;
    }

    public IDagMetrics getDebugMetrics() {
        return debugMetrics;
    }

    @Override
    public int getTimeoutInMillis() {
        return timeoutInMillis;
    }

    @Override
    public boolean isTrackTimeout() {
        return trackTimeout;
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    public boolean isTrackMetrics() {
        return trackMetrics;
    }

    protected AtomicReference<NodeContext> getNodeContextRef() {
        return nodeContextRef;
    }

    protected AtomicReference<Result> getResultRef() {
        return resultRef;
    }

    /**
     * Moving the start time shifts the deadline used by timeLeftInMillis and any later
     * trackTimeout.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void setTimeoutInMillis(int timeoutInMillis) {
        // Affects only later deadline calculations, and a timer that is already armed keeps its
        // original delay.
        this.timeoutInMillis = timeoutInMillis;
    }

    @Override
    public void setTrackTimeout(boolean trackTimeout) {
        this.trackTimeout = trackTimeout;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
