/*
 * Operator that loads a cached list of values for the user, scene or context level named by level.
 * It stores that list in the context under CacheTool's history key, where getHistoryItemId later
 * returns it.
 */
package com.brivazo.algo.taichi.sdk.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.algo.taichi.sdk.util.CacheTool;

import java.util.List;

public class FilterReadOperator extends CommonOperatorSync{

    public String level;
    /**
     * The default is always replaced by the constructor argument.
     */
    public String cacheKey = "tradeItemId";

    public FilterReadOperator(String cacheKey, String level) {
        this.cacheKey = cacheKey;
        this.level = level;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> cacheData = CacheTool.getBackendFilteredRecord(taichiContext, level, cacheKey);
        CacheTool.putHistoryItemId(taichiContext, cacheData);
    }
}
