/*
 * Operator that writes the distinct values of cacheKey found in the result's documents into the
 * cache for the level named by level, using the given capacity and expiry. It reads the data
 * already set on the context's TaichiResult, as ResultOperator does with the paged list, so it has
 * to run after that data is set.
 */
package com.brivazo.algo.taichi.sdk.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.algo.taichi.sdk.util.CacheTool;
import com.brivazo.algo.taichi.sdk.util.CommonItemTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterWriteOperator extends CommonOperatorSync {
    public String cacheKey = "tradeItemId";
    public int expires = 1800;
    public int capacity = 1000;
    public String level;

    public FilterWriteOperator(int expires, int capacity, String cacheKey, String level) {
        this.expires = expires;
        this.capacity = capacity;
        this.cacheKey = cacheKey;
        this.level = level;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiResult taichiResult = taichiContext.getTaichiResult();
        List<Map<String, Object>> docs = taichiResult.getData();
        Set<String> valueSet = CommonItemTool.getValueSet(docs, cacheKey);
        // The values come from a HashSet, so the list holds each value once, in no set order.
        ArrayList<String> valueList = new ArrayList<>(valueSet);
        // At most one branch can match; any other level writes nothing.
        if(level.equals("user")) {
            CacheTool.addSimpleUserLevelRecord(taichiContext, cacheKey, valueList, capacity, expires);
        }
        if(level.equals("scene")) {
            CacheTool.addSimpleSceneLevelRecord(taichiContext, cacheKey, valueList, capacity, expires);
        }
        if(level.equals("context")) {
            CacheTool.addSimpleContextLevelRecord(taichiContext, cacheKey, valueList, capacity, expires);
        }
    }
}
