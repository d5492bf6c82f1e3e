/*
 * Checks how Scatter.doScatter reorders a list of maps so that equal values of one field are
 * spread out, using two BreakUpRule settings and one input where the field is missing.
 */
package com.brivazo.algo.taichi.sdk.component.scatter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ScatterTest {

    /**
     * Each map's id is its input position, so the asserted id lists show the output order
     * directly; for example docs("A", "B") gives ids 0 and 1.
     */
    private static List<Map<String, Object>> docs(String... cids) {
        return java.util.stream.IntStream.range(0, cids.length)
                .mapToObj(i -> Map.<String, Object>of("id", i, "cid", cids[i]))
                .collect(Collectors.toList());
    }

    private static List<Object> ids(List<Map<String, Object>> docs) {
        return docs.stream().map(doc -> doc.get("id")).collect(Collectors.toList());
    }

    @Test
    void doScatterSpreadsEqualValuesByGroupSizeAndSpace() {
        Scatter scatter = new Scatter();
        // no value repeats within a window of 2
        assertEquals(List.of(0, 2, 4, 1, 3, 5),
                ids(scatter.doScatter(docs("A", "A", "B", "B", "C", "C"), new Scatter.BreakUpRule("cid", 1, 2))));
        // runs of up to 2 equal values are allowed; what cannot be placed stays at the tail
        assertEquals(List.of(0, 1, 3, 2),
                ids(scatter.doScatter(docs("A", "A", "A", "B"), new Scatter.BreakUpRule("cid", 2, 1))));

        List<Map<String, Object>> missingField = List.of(Map.of("id", 0), Map.of("id", 1, "cid", "A"));
        // One map lacks cid, so doScatter must hand back the very same list instance, not a
        // reordered list.
        assertSame(missingField, scatter.doScatter(missingField, new Scatter.BreakUpRule("cid", 1, 2)));
    }
}
