/*
 * Takes the candidate list an earlier operator stored in the context under exampleCandidates,
 * sorts a copy by integer score, keeps the first rows entries and publishes tagged copies of them
 * as the result data.
 */
package com.taichi.script.example;

import com.brivazo.algo.taichi.beans.api.TaiChiField;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example rank: orders the recalled candidates by score ("asc" or "desc"), keeps the request's
 * rows (all when rows is 0) and writes them, tagged, as the result's data.
 */
public class ExampleRankOperator extends CommonOperatorSync {

    private static final String VERSION = "v1";

    @TaiChiField(label = "asc or desc", def = "desc")
    private String order;

    @TaiChiField(label = "tag added to every row", def = "")
    private String tag;

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> candidates = taichiContext.getOperatorParam("exampleCandidates");
        // Each candidate's score must be an Integer: a missing score or another number type makes
        // the sort throw.
        Comparator<Map<String, Object>> byScore = Comparator.comparingInt(c -> (Integer) c.get("score"));
        List<Map<String, Object>> ranked = new ArrayList<>(candidates);
        // Any order but exactly asc, null included, sorts highest score first.
        ranked.sort("asc".equals(order) ? byScore : byScore.reversed());

        int rows = taichiContext.getTaichiParam().getRows();
        List<Map<String, Object>> data = new ArrayList<>();
        // With 5 candidates, rows 3 keeps the top three, rows 10 keeps all five, and rows 0 or
        // below keeps all.
        for (Map<String, Object> candidate : ranked.subList(0, rows > 0 ? Math.min(rows, ranked.size()) : ranked.size())) {
            Map<String, Object> row = new HashMap<>(candidate);
            row.put("tag", tag);
            row.put("version", VERSION);
            data.add(row);
        }
        taichiContext.getTaichiResult().setData(data);
    }
}
