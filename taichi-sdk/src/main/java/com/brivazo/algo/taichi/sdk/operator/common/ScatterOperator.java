/*
 * Applies a configured list of break-up rules, through the shared Scatter component, to the docs
 * stored under one operator param, and writes the result back under that same param name.
 */
package com.brivazo.algo.taichi.sdk.operator.common;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.List;
import java.util.Map;

public class ScatterOperator extends CommonOperatorSync {

    public String input;
    /**
     * With an empty list the loop does nothing, and the unchanged docs are still put back under
     * input.
     */
    public List<Scatter.BreakUpRule> config;

    public ScatterOperator(String input, List<Scatter.BreakUpRule> config) {
        this.input = input;
        this.config = config;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> docs = taichiContext.getOperatorParam(input);
        Scatter scatter = TaichiComponents.getScatter();
        // Rules run in list order, each on the previous output. The final list replaces the param
        // under the same name.
        for(Scatter.BreakUpRule rule : config) {
            docs = scatter.doScatter(docs, rule);
        }
        taichiContext.putOperatorParam(input, docs);
    }
}
