/*
 * Unchecked exception for DAG failures; its constructors are package-private, so other packages
 * create it through the static of factories or fail a CompletableFuture with it through failed.
 */
package com.brivazo.algo.taichi.dag.core.exception;

import java.util.concurrent.CompletableFuture;

public class DagException extends RuntimeException {

    DagException(String message) {
        super(message);
    }

    DagException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void failed(CompletableFuture<?> completableFuture, String message) {
        completableFuture.completeExceptionally(new DagException(message));
    }

    /**
     * An existing DagException is passed through as is so it is not wrapped twice; any other
     * throwable becomes the cause of a new DagException carrying the same message.
     */
    public static void failed(CompletableFuture<?> completableFuture, Throwable ex) {
        if (ex instanceof DagException) {
            completableFuture.completeExceptionally(ex);
        } else {
            completableFuture.completeExceptionally(new DagException(ex.getMessage(), ex));
        }
    }

    public static DagException of(String message) {
        return new DagException(message);
    }
    public static DagException of(String message, Throwable cause) {
        return new DagException(message, cause);
    }

    public static DagException of(Throwable cause) {
        return new DagException(cause.getMessage(), cause);
    }
}
