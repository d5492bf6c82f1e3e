/*
 * Gives a scene that needs no published operators or configs, since both of its nodes come from
 * code: the rows are built in place and the paging step is the SDK's own result operator.
 */
package com.brivazo.global.algo.taichi.scene;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inner (direct) scene registered by SystemInit and run by sytem/Application: a recall node puts the
 * candidate rows into finalOutField, then the SDK's result operator pages them into the TaichiResult.
 */
@TaiChiTargetScene(scene = "directly_scene_test", desc = "内置直连测试场景")
public class DirectlySceneTest extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> context,
                        DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {
        // Makes result depend on recall, so the result operator runs only after recall has filled
        // finalOutField.
        dagBuilder.addDependencyGeneric($("recall", new CommonOperatorSync() {
            @Override
            public void execute(TaichiContext taichiContext) {
                List<Map<String, Object>> docs = new ArrayList<>();
                // Builds three rows with tradeItemId 1, 2 and 3, stored as Long because id is a
                // long, each with the scene name as its source.
                for (long id = 1; id <= 3; id++) {
                    Map<String, Object> doc = new HashMap<>();
                    doc.put("tradeItemId", id);
                    doc.put("source", "directly_scene_test");
                    docs.add(doc);
                }
                // finalOutField is the field the SDK's result operator pages from, so the rows
                // must be stored under it.
                taichiContext.putOperatorParam(finalOutField, docs);
            }
        }), $("result", commonResultOperator()));
    }
}
