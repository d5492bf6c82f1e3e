/*
 * Runs ResultOperator on a debug request with three scored rows and checks that the rows are
 * completed from the item index with brand, CDN image and itemId fields.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.brivazo.algo.taichi.sdk.component.acm.util.AcmUtil;
import com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.common.ResultOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.RED_SUMMER_DRESS;
import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.RED_WOOL_DRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A debug request's result rows completed from the item index (Elasticsearch stand-in).
 */
class DebugCompleteToolTest {

    private static Map<String, Object> row(long id, double score) {
        Map<String, Object> row = new HashMap<>();
        row.put("tradeItemId", id);
        row.put("score", score);
        return row;
    }

    @Test
    void debugResultRowsGetBrandCdnImageAndItemIdFromTheIndex() throws Exception {
        // Loads the item index fixture that the operator's lookups read from.
        ItemIndexFixture.ready();
        TaichiParam param = new TaichiParam();
        param.setCode("home");
        param.setRows(10);
        // With debug set, the result is expected to carry a debug section, which is checked at the
        // end.
        param.setDebug(true);
        TaichiContext context = new TaichiContext();
        context.initParam(param);
        // Three rows in score order 0.9, 0.8, 0.7; the last id, 77, has no row in the expected
        // data.
        context.putOperatorParam("finalOutField", new ArrayList<>(Arrays.asList(row(RED_WOOL_DRESS, 0.9), row(RED_SUMMER_DRESS, 0.8), row(77L, 0.7))));

        new ResultOperator("finalOutField").execute(context);

        List<Map<String, Object>> data = context.getTaichiResult().getData();
        // Expected rows: tradeItemId turned into a string, brand and _tc_image taken from the
        // index, itemId from AcmUtil.id2url and the score kept; algo_update_product appears only
        // on the summer dress.
        Map<String, Object> summer = new HashMap<>();
        summer.put("tradeItemId", String.valueOf(RED_SUMMER_DRESS));
        summer.put("brand", "Acme");
        summer.put("algo_update_product", 1);
        summer.put("_tc_image", "https://static-cdn.example/items/1.jpg");
        summer.put("itemId", AcmUtil.id2url(RED_SUMMER_DRESS));
        summer.put("score", 0.8);
        Map<String, Object> wool = new HashMap<>();
        wool.put("tradeItemId", String.valueOf(RED_WOOL_DRESS));
        wool.put("brand", "Zeta");
        wool.put("_tc_image", "https://static-cdn.example/items/3.jpg");
        wool.put("itemId", AcmUtil.id2url(RED_WOOL_DRESS));
        wool.put("score", 0.9);
        // The list must match exactly, summer dress first, although the input put the wool dress
        // first.
        assertEquals(Arrays.asList(summer, wool), data);
        assertNotNull(context.getTaichiResult().getDebug());
    }
}
