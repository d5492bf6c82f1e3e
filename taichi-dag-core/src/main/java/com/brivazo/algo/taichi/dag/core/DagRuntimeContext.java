/*
 * Keeps the current dag id and node id for each thread in a ThreadLocal that starts as an empty
 * Context. The static setters change the thread's Context in place. getContext returns that live
 * object, while setContext stores a copy.
 */
package com.brivazo.algo.taichi.dag.core;

import lombok.Getter;

public class DagRuntimeContext {

    private static final ThreadLocal<Context> runtimeContextThreadLocal = ThreadLocal.withInitial(Context::new);

    public Context getContext() {
        // Returns the live per-thread object, so later dagId(...) or nodeId(...) calls on this
        // thread show through it.
        return runtimeContextThreadLocal.get();
    }

    public void setContext(Context context) {
        // Copying means later changes to the caller's Context do not leak into this thread.
        runtimeContextThreadLocal.set(Context.copy(context));
    }

    /**
     * Clears both ids but keeps the same Context in the ThreadLocal.
     */
    public static void reset() {
        Context runtimeContext = runtimeContextThreadLocal.get();
        runtimeContext.reset();
    }

    public static void dagId(String dagId) {
        Context runtimeContext = runtimeContextThreadLocal.get();
        runtimeContext.dagId = dagId;
    }

    public static void nodeId(String nodeId) {
        Context runtimeContext = runtimeContextThreadLocal.get();
        runtimeContext.nodeId = nodeId;
    }

    public static String dagId() {
        Context runtimeContext = runtimeContextThreadLocal.get();
        return runtimeContext.dagId;
    }

    public static String nodeId() {
        Context runtimeContext = runtimeContextThreadLocal.get();
        return runtimeContext.nodeId;
    }

    public static class Context {
        @Getter
        private String dagId;
        @Getter
        private String nodeId;

        private Context() {
        }

        private static Context copy(Context context) {
            Context contextCopy = new Context();
            contextCopy.dagId = context.dagId;
            contextCopy.nodeId = context.nodeId;
            return contextCopy;
        }

        void reset() {
            this.dagId = null;
            this.nodeId = null;
        }

    }
}
