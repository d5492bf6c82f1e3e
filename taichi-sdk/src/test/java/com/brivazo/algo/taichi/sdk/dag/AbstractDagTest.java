/*
 * Builds an AbstractDag subclass that chains recall, scatter, acm and result nodes, runs one
 * request through it and checks the page order and the acm string on each row. A second test
 * writes start-time keys from eight concurrent tasks into one TaichiContext and checks that none
 * are lost.
 */
package com.brivazo.algo.taichi.sdk.dag;

import com.brivazo.algo.taichi.dag.core.DagConfig;
import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagTaskManager;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.component.acm.AcmComponent;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmInfo;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractDagTest {

    /**
     * recall (the items named by the request) -> scatter by cid -> acm -> result
     */
    static class ItemsDag extends AbstractDag {
        @Override
        public void doBuild(DagContext<TaichiContext, TaichiResult> context, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {
            NormalDagNode<TaichiContext, TaichiResult> recall = $("recall", new CommonOperatorSync() {
                @Override
                public void execute(TaichiContext taichiContext) {
                    List<Map<String, Object>> docs = new ArrayList<>();
                    // One doc per comma-separated cid, with tradeItemId counting from 1 in input
                    // order; the HashMap copy keeps each doc mutable, unlike the Map.of it starts
                    // from.
                    for (String cid : ((String) taichiContext.getTaichiParam().getParams().get("cids")).split(",")) {
                        docs.add(new HashMap<>(Map.of("tradeItemId", docs.size() + 1L, "cid", cid)));
                    }
                    taichiContext.putOperatorParam(finalOutField, docs);
                }
            });
            NormalDagNode<TaichiContext, TaichiResult> scatter = $("scatter", commonScatterOperator(List.of(new Scatter.BreakUpRule("cid", 1, 2))));
            NormalDagNode<TaichiContext, TaichiResult> acm = $("acm", tradeItemIdAcmOperator());
            NormalDagNode<TaichiContext, TaichiResult> result = $("result", commonResultOperator());
            // Each addDependency makes the second node wait for the first, so the four nodes run
            // as one chain in the order they are declared above.
            dagBuilder.addDependency(recall, scatter);
            dagBuilder.addDependency(scatter, acm);
            dagBuilder.addDependency(acm, result);
        }
    }

    @Test
    void authoredDagRunsToAPagedScatteredResultWithAcm() throws Exception {
        ItemsDag itemsDag = new ItemsDag();
        itemsDag.setCode("items_scene");
        // build runs doBuild against this context, with a task manager sized 2 and a 20000 ms DAG
        // timeout, which stays under the 30 s wait on the future below.
        itemsDag.build(new DagContext<>(new DefaultDagTaskManager(2), DagConfig.builder().timeoutInMillis(20000).build()));

        long start = System.currentTimeMillis();
        TaichiParam param = new TaichiParam();
        param.setCode("items_scene");
        param.setRows(4);
        param.appendParam("cids", "A,A,B,B,C,C");
        TaichiContext context = new TaichiContext();
        context.initStartTime(start);
        // The sign made here is the one each row's acm string must carry, as checked at the end.
        context.initSignId(new AcmComponent().newSign());
        context.initParam(param);

        TaichiResult result = itemsDag.getDagGraph().attachNodeContext(context).executeAsync().get(30, TimeUnit.SECONDS);

        assertTrue(result.isSuccess());
        // Trace: cids A,A,B,B,C,C give ids 1 to 6; scattering with a window of 2 yields
        // 1,3,5,2,4,6, and rows=4 keeps the first page 1,3,5,2.
        assertEquals(List.of(1L, 3L, 5L, 2L), result.getData().stream().map(doc -> doc.get("tradeItemId")).collect(Collectors.toList()));
        for (Map<String, Object> doc : result.getData()) {
            // Parsing the acm string back must give the row's own tradeItemId as content id and
            // the context's sign id.
            AcmInfo acm = AcmInfo.parse((String) doc.get("acm"));
            assertEquals(doc.get("tradeItemId"), acm.getContentId());
            assertEquals(context.getSignId(), acm.getSign());
        }
    }

    @Test
    void startTimesOfNodesRunningInParallelAreAllKept() {
        TaichiContext context = new TaichiContext();
        // Eight tasks on the common pool each write 5000 distinct keys, 40000 in all, at the same
        // time into one context.
        CompletableFuture.allOf(IntStream.range(0, 8).mapToObj(node -> CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 5000; i++) {
                context.putSystemExtra(node + "_" + i + "_startTime", (long) i);
            }
        })).toArray(CompletableFuture[]::new)).join();

        // Every key is read back with its value, so a write lost to a race inside putSystemExtra
        // would fail here.
        for (int node = 0; node < 8; node++) {
            for (int i = 0; i < 5000; i++) {
                assertEquals((long) i, context.getSystemExtraVal(node + "_" + i + "_startTime"));
            }
        }
    }
}
