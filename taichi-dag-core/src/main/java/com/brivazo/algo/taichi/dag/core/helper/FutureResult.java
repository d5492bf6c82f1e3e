/*
 * Wraps the outcome of a CompletableFuture so success and failure can be told apart without
 * throwing; a failure is stored inside an AltResult marker.
 */
package com.brivazo.algo.taichi.dag.core.helper;

/**
 * 为了方便对CompletableFuture的结果做一层包装以区分正常or异常
 */
public class FutureResult<T> {
    private final Object result;

    private FutureResult(Object result) {
        this.result = result;
    }

    public static <T> FutureResult<T> success(T result) {
        return new FutureResult<>(result);
    }

    public static <T> FutureResult<T> failed(Throwable throwable) {
        return new FutureResult<>(new AltResult(throwable));
    }

    /**
     * A success holding null, or even holding a Throwable as its value, still counts as success,
     * since only an AltResult marks failure.
     */
    public boolean isSuccess() {
        return (!(result instanceof AltResult));
    }

    @SuppressWarnings("unchecked")
    public T getResult() {
        return (isSuccess() ? (T) result : null);
    }

    public Throwable getThrowable() {
        return (isSuccess() ? null : ((AltResult) result).ex);
    }

    // Holds the exception of a failed result
    static final class AltResult {
        final Throwable ex;

        AltResult(Throwable x) {
            ex = x;
        }
    }

}
