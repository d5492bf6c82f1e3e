/*
 * Combines a list of CompletableFutures into one future of a FutureResult list, one entry per
 * input in input order, so each success or failure can be read without the aggregate throwing. The
 * fail-safe variant waits for every input, while the fail-fast variant fails on the first input
 * failure. Both convert inputs only after allOf completes, so the join in convertToFutureResult
 * returns at once.
 */
package com.brivazo.algo.taichi.dag.core.helper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class CompletableFutureHelper {

  /**
   * join wraps a failure in CompletionException, so its cause is unwrapped to keep the original
   * exception; other throwables, such as a CancellationException from a cancelled future, are
   * stored as they are.
   */
  public static <T> FutureResult<T> convertToFutureResult(CompletableFuture<T> completableFuture) {
    try {
      return FutureResult.success(completableFuture.join());
    } catch (CompletionException ce) {
      return FutureResult.failed(ce.getCause());
    } catch (Throwable e) {
      return FutureResult.failed(e);
    }
  }

  public static <T> CompletableFuture<List<FutureResult<T>>> sequenceWithFailSafe(
          List<CompletableFuture<T>> completableFutures) {

    // exceptionally(e -> null) turns a failed allOf into a normal completion, so conversion still
    // runs over all inputs and each failure shows up only in its own FutureResult; an empty list
    // gives an empty result list.
    return CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]))
            .exceptionally(e -> null)
            .thenApply(v -> completableFutures.stream()
                    .map(CompletableFutureHelper::convertToFutureResult)
                    .collect(Collectors.toList()));
  }

  @SafeVarargs
  public static <T> CompletableFuture<List<FutureResult<T>>> sequenceWithFailSafe(
          CompletableFuture<T>... completableFutures) {
    return sequenceWithFailSafe(Arrays.asList(completableFutures));
  }

  public static <T> CompletableFuture<List<FutureResult<T>>> sequenceWithFailFast(
          List<CompletableFuture<T>> completableFutures) {
    CompletableFuture<List<FutureResult<T>>> listCompletableFuture =
            CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> completableFutures.stream()
                            .map(CompletableFutureHelper::convertToFutureResult)
                            .collect(Collectors.toList()));

    AtomicBoolean failFast = new AtomicBoolean(false);

    CompletableFuture<List<FutureResult<T>>> finalCompletableFuture = new CompletableFuture<>();

    // compareAndSet lets only the first failing input fail the aggregate; for example, if B of A,
    // B, C fails first, the aggregate fails with B's throwable and later failures are ignored.
    for (CompletableFuture<T> completableFuture : completableFutures) {
      completableFuture.whenComplete((result, throwable) -> {
        if (throwable != null && failFast.compareAndSet(false, true)) {
          // Fail the aggregate future on the first exception.
          listCompletableFuture.completeExceptionally(throwable);
        }
      });
    }

    // On failure, inputs not yet done are completed with a "fail fast" RuntimeException, and
    // finally makes sure the returned future still fails with the first throwable.
    listCompletableFuture.whenComplete((futureResults, throwable) -> {
      if (throwable != null) {
        try {
          for (CompletableFuture<T> future : completableFutures) {
            if (!future.isDone()) {
              future.completeExceptionally(new RuntimeException("fail fast", throwable));
            }
          }
        } finally {
          finalCompletableFuture.completeExceptionally(throwable);
        }
      } else {
        finalCompletableFuture.complete(futureResults);
      }
    });

    return finalCompletableFuture;
  }

  @SafeVarargs
  public static <T> CompletableFuture<List<FutureResult<T>>> sequenceWithFailFast(
          CompletableFuture<T>... completableFutures) {
    return sequenceWithFailFast(Arrays.asList(completableFutures));
  }

}
