/*
 * Starts a list of DAGs with executeAsync and collects their results through
 * CompletableFutureHelper in either fail-safe or fail-fast mode. In fail-fast mode, once any DAG
 * fails, every DAG still in SCHEDULE or RUNNING status is cancelled before the returned future
 * fails with the first error.
 */
package com.brivazo.algo.taichi.dag.core.helper;

import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.dag.core.domain.DagStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public final class DagHelper {

  public static <NodeContext, Result> CompletableFuture<List<FutureResult<Result>>> sequenceWithFailSafe(
          List<IDag<NodeContext, Result>> dags) {

    // Collecting the stream calls executeAsync on every DAG right here, so all of them start
    // before any result is awaited.
    List<CompletableFuture<Result>> completableFutures = dags.stream()
            .map(IDag::executeAsync)
            .collect(Collectors.toList());

    return CompletableFutureHelper.sequenceWithFailSafe(completableFutures);
  }

  @SafeVarargs
  public static <NodeContext, Result> CompletableFuture<List<FutureResult<Result>>> sequenceWithFailSafe(
          IDag<NodeContext, Result>... dags) {
    return sequenceWithFailSafe(Arrays.asList(dags));
  }

  public static <NodeContext, Result> CompletableFuture<List<FutureResult<Result>>> sequenceWithFailFast(
          List<IDag<NodeContext, Result>> dags) {

    List<CompletableFuture<Result>> completableFutures = dags.stream()
            .map(IDag::executeAsync)
            .collect(Collectors.toList());

    CompletableFuture<List<FutureResult<Result>>> listCompletableFuture =
            CompletableFutureHelper.sequenceWithFailFast(completableFutures);

    CompletableFuture<List<FutureResult<Result>>> finalCompletableFuture = new CompletableFuture<>();

    // The cancel pass runs inside try so that finally still fails the returned future if checking
    // status or cancelling throws; DAGs in any other status are left alone.
    listCompletableFuture.whenComplete((futureResults, throwable) -> {
      if (throwable != null) {
        try {
          for (IDag<NodeContext, Result> dag : dags) {
            DagStatus dagStatus = dag.curDagStatus();
            if (dagStatus.equals(DagStatus.SCHEDULE) || dagStatus.equals(DagStatus.RUNNING)) {
              dag.cancel(true);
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
  public static <NodeContext, Result> CompletableFuture<List<FutureResult<Result>>> sequenceWithFailFast(
          IDag<NodeContext, Result>... dags) {
    return sequenceWithFailFast(Arrays.asList(dags));
  }
}
