package com.taichi.script.example;

import com.brivazo.algo.taichi.beans.api.TaiChiField;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example recall: puts {@code size} candidates {itemId, score} into the context for the next operator.
 * Its config (an operatorConfig) sets size and prefix.
 */
public class ExampleRecallOperator extends CommonOperatorSync {

    public static final String CANDIDATES = "exampleCandidates";

    @TaiChiField(label = "candidate count", def = "5")
    private int size;

    @TaiChiField(label = "item id prefix", def = "item")
    private String prefix;

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> candidates = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("itemId", prefix + "-" + i);
            candidate.put("score", i);
            candidates.add(candidate);
        }
        taichiContext.putOperatorParam(CANDIDATES, candidates);
    }
}
