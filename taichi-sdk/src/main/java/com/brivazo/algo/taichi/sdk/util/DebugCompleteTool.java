/*
 * Enriches a list of item rows for debugging by looking up each item's details in the search index
 * and merging the caller's row into the fetched record. itemComplete4Debug gathers the ids from
 * rawDatas and builds an ids query through EsItemSearchTool.itemDetailQuery, limited to a few
 * source fields. It runs the query with EsTool.search and rewrites each hit: the image becomes a
 * CDN-formatted _tc_image, an itemId URL is added, and the original row's entries are layered on
 * top. The returned list holds the search hits, not the input rows.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.brivazo.algo.taichi.sdk.component.acm.util.AcmUtil;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugCompleteTool {

    private static final Logger log = LoggerFactory.getLogger(DebugCompleteTool.class);


    public static List<Map<String, Object>> itemComplete4Debug(TaichiContext taichiContext, List<Map<String, Object>> rawDatas) {
        if (CollectionUtils.isEmpty(rawDatas)) {
            return rawDatas;
        }
        // Only the first row is checked for a tradeItemId key; without it the input is returned
        // unchanged.
        if (!rawDatas.get(0).containsKey("tradeItemId")) {
            return rawDatas;
        }
        List<String> tradeItemIds = new ArrayList<>();
        // Indexes the input rows by id so each hit can be matched back to its row; a duplicate id
        // keeps the last row.
        Map<Long, Map<String, Object>> tradeItemInfo = new HashMap<>();
        for (Map<String, Object> data : rawDatas) {
            Long tradeItemId = (Long) data.get("tradeItemId");
            // Ids are passed as strings because the ids query takes string document ids.
            tradeItemIds.add(tradeItemId + "");
            tradeItemInfo.put(tradeItemId, data);
        }
        List<String> flList = new ArrayList<>();
        flList.add("tradeItemId");
        flList.add("image");
        flList.add("brand");
        flList.add("algo_update_product");
        String[] fl = flList.toArray(new String[flList.size()]);
        SearchRequest itemDetailQuery = EsItemSearchTool.itemDetailQuery(taichiContext, tradeItemIds, fl, null);
        List<Map<String, Object>> itemsDetailInfo = EsTool.search(taichiContext, itemDetailQuery);
        for (Map<String, Object> newItemInfo : itemsDetailInfo) {
            Long tradeItemId = (Long) newItemInfo.get("tradeItemId");
            String image = (String) newItemInfo.get("image");
            newItemInfo.remove("image");
            newItemInfo.put("itemId", AcmUtil.id2url(tradeItemId));
            newItemInfo.put("_tc_image", CDNTool.formatCdn(image, true));
            // Merging after the enrichment lets the caller's values overwrite same-named fetched
            // fields such as brand, including the Long tradeItemId, which the next line turns back
            // into a string.
            newItemInfo.putAll(tradeItemInfo.get(tradeItemId));
            newItemInfo.put("tradeItemId", tradeItemId + "");
        }
        // Input rows with no matching hit do not appear here, so the result can be shorter than
        // rawDatas.
        return itemsDetailInfo;
    }
}
