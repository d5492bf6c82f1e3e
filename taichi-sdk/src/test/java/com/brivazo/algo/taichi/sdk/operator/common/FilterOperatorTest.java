/*
 * Runs a four-node feed DAG that reads filter history, recalls items 1 to 6 minus that history,
 * returns one page of 4 and writes that page back. Repeated requests then check that items already
 * returned are dropped on the next request. The recommend pair of read and write operators keeps
 * history per user across sessions, while the search pair keeps it per session. Each test takes a
 * fresh uid, so history left in Redis by earlier runs cannot match.
 */
package com.brivazo.algo.taichi.sdk.operator.common;

import com.brivazo.algo.taichi.dag.core.DagConfig;
import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagTaskManager;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.algo.taichi.sdk.util.CacheTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The history filter pair in a DAG, against the Redis of the redis.* settings.
 */
class FilterOperatorTest {

    /**
     * read history -> recall items 1..6 not in the history -> result (one page) -> write the page
     */
    static class FeedDag extends AbstractDag {
        /**
         * Chooses the recommend filter operators when true and the search ones when false.
         */
        private final boolean perUser;

        FeedDag(boolean perUser) {
            this.perUser = perUser;
        }

        @Override
        public void doBuild(DagContext<TaichiContext, TaichiResult> context, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {
            NormalDagNode<TaichiContext, TaichiResult> read = $("read", perUser ? recommendFilterReadOperator() : searchFilterReadOperator());
            NormalDagNode<TaichiContext, TaichiResult> recall = $("recall", new CommonOperatorSync() {
                @Override
                public void execute(TaichiContext taichiContext) {
                    // History ids come back as strings, so each numeric id is compared through
                    // String.valueOf.
                    List<String> shown = CacheTool.getHistoryItemId(taichiContext);
                    List<Map<String, Object>> docs = new ArrayList<>();
                    for (long id = 1; id <= 6; id++) {
                        if (!shown.contains(String.valueOf(id))) {
                            docs.add(new HashMap<>(Map.of("tradeItemId", id)));
                        }
                    }
                    taichiContext.putOperatorParam(finalOutField, docs);
                }
            });
            NormalDagNode<TaichiContext, TaichiResult> result = $("result", commonResultOperator());
            NormalDagNode<TaichiContext, TaichiResult> write = $("write", perUser ? recommendFilterWriteOperator() : searchFilterWriteOperator());
            // read runs before recall so the history is in the context, and write runs after
            // result so only the returned page is recorded.
            dagBuilder.addDependency(read, recall);
            dagBuilder.addDependency(recall, result);
            dagBuilder.addDependency(result, write);
        }
    }

    private static FeedDag build(boolean perUser) {
        FeedDag dag = new FeedDag(perUser);
        dag.setCode("feed");
        dag.build(new DagContext<>(new DefaultDagTaskManager(2), DagConfig.builder().timeoutInMillis(20000).build()));
        return dag;
    }

    /**
     * Sends one request with rows=4 for the given uid and session and returns the page's
     * tradeItemId values in order.
     */
    private static List<Object> request(FeedDag dag, long uid, String session) throws Exception {
        TaichiParam param = new TaichiParam();
        param.setCode("feed");
        param.setUid(uid);
        param.setSessionClientId(session);
        param.setRows(4);
        TaichiContext context = new TaichiContext();
        context.initStartTime(System.currentTimeMillis());
        context.initParam(param);
        TaichiResult result = dag.getDagGraph().attachNodeContext(context).executeAsync().get(30, TimeUnit.SECONDS);
        return result.getData().stream().map(doc -> doc.get("tradeItemId")).collect(Collectors.toList());
    }

    @Test
    void itemsShownToAUserAreDroppedOnTheirNextRequestInAnySession() throws Exception {
        FeedDag dag = build(true);
        long uid = System.nanoTime();
        // Trace: the first request returns 1 to 4 and writes them; session s2 of the same user
        // then gets only 5 and 6; uid+1 has no history and gets 1 to 4 again.
        assertEquals(List.of(1L, 2L, 3L, 4L), request(dag, uid, "s1"));
        assertEquals(List.of(5L, 6L), request(dag, uid, "s2"));
        assertEquals(List.of(1L, 2L, 3L, 4L), request(dag, uid + 1, "s1"));
    }

    @Test
    void searchHistoryIsKeptPerSession() throws Exception {
        FeedDag dag = build(false);
        long uid = System.nanoTime();
        // Same uid, but s2 has its own empty history and sees 1 to 4; back in s1 the earlier page
        // is dropped, leaving 5 and 6.
        assertEquals(List.of(1L, 2L, 3L, 4L), request(dag, uid, "s1"));
        assertEquals(List.of(1L, 2L, 3L, 4L), request(dag, uid, "s2"));
        assertEquals(List.of(5L, 6L), request(dag, uid, "s1"));
    }
}
