/*
 * A command such as IS(_itemInfo_,cid,5) is matched by matchBizSyntax, and its name picks a
 * Checker through findChecker. init then receives matcher groups 1, 3, 4 and 5. buildFilterChecker
 * wraps checkers with the item ids and the per-item feature maps, and check(i, flag) says whether
 * item i passes. The four fixture items differ in cid type, tags and text, so each checker passes
 * a distinct subset.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyntaxManagerTest {

    /**
     * Ids 1 to 4 sit at indices 0 to 3; _id_ matches against these ids, so IN(_id_,2,4) passes
     * indices 1 and 3.
     */
    private static final List<Long> ITEM_IDS = List.of(1L, 2L, 3L, 4L);

    private static final List<Map<String, Object>> FEATURES = List.of(
            Map.of("cid", 5, "tags", List.of(1L, 2L), "title", "红色连衣裙"),
            Map.of("cid", "6", "tags", List.of(3L), "title", "blue dress"),
            Map.of("cid", 7L, "tags", List.of(9L), "tagText", "9 2"),
            new HashMap<>());

    private static Checker checker(String command) {
        Matcher matcher = SyntaxManager.matchBizSyntax(command);
        assertTrue(matcher.matches(), command);
        Checker checker = SyntaxManager.findChecker(matcher.group(1));
        assertTrue(checker.init(matcher.group(1), matcher.group(3), matcher.group(4), matcher.group(5)), command);
        return checker;
    }

    private static List<Boolean> apply(List<Checker> checkers) {
        SyntaxManager.FilterChecker filter = SyntaxManager.buildFilterChecker(checkers, ITEM_IDS, FEATURES);
        List<Boolean> passed = new ArrayList<>();
        for (int i = 0; i < ITEM_IDS.size(); i++) {
            passed.add(filter.check(i, false));
        }
        return passed;
    }

    @Test
    void everyBizCheckerFiltersItemFeatures() {
        Map<String, List<Boolean>> expected = new LinkedHashMap<>();
        expected.put("IS(_itemInfo_,cid,5)", List.of(true, false, false, false));
        expected.put("NOT(_itemInfo_,cid,5)", List.of(false, true, true, true));
        // Integer 5 and String "6" both match, so values compare across types; 7L matches neither.
        expected.put("IN(_itemInfo_,cid,5,6)", List.of(true, true, false, false));
        expected.put("OUT(_itemInfo_,cid,5,6)", List.of(false, false, true, true));
        expected.put("IN(_itemInfo_,_id_,2,4)", List.of(false, true, false, true));
        expected.put("CONTAINS(_itemInfo_,tags,2)", List.of(true, false, false, false));
        // tagText "9 2" split on spaces holds 2.
        expected.put("CONTAINS(_itemInfo_,tagText,2)", List.of(false, false, true, false));
        expected.put("NOT_CONTAINS(_itemInfo_,tags,2)", List.of(false, true, true, true));
        // INTERSECT passes when any listed value is present: [1,2] holds 2, and [3] holds 3.
        expected.put("INTERSECT(_itemInfo_,tags,2,3)", List.of(true, true, false, false));
        expected.put("NON_INTERSECT(_itemInfo_,tags,2,3)", List.of(false, false, true, true));
        // INDEX_OF passes when the field contains the text.
        expected.put("INDEX_OF(_itemInfo_,title,红色)", List.of(true, false, false, false));
        expected.forEach((command, passed) -> assertEquals(passed, apply(List.of(checker(command))), command));
    }

    @Test
    void containsCheckersReadIntegerListsAndSpacedStrings() {
        // An Integer list and a string with leading and doubled spaces must both still yield 2.
        Map<String, Object> feature = Map.of("tags", List.of(1, 2), "tagText", " 2  9");
        assertTrue(checker("CONTAINS(_itemInfo_,tags,2)").check(1L, feature));
        assertFalse(checker("NOT_CONTAINS(_itemInfo_,tags,2)").check(1L, feature));
        assertTrue(checker("CONTAINS(_itemInfo_,tagText,2)").check(1L, feature));
        assertFalse(checker("NOT_CONTAINS(_itemInfo_,tagText,2)").check(1L, feature));
    }

    @Test
    void filtersCombineAndRespectLimitRangeAndBadInput() {
        List<Checker> both = List.of(checker("IN(_itemInfo_,cid,5,6,7)"), checker("NOT(_itemInfo_,cid,6)"));
        // All checkers must pass. Index 1 fails NOT because its cid is "6", and index 3 has no
        // cid.
        assertEquals(List.of(true, false, true, false), apply(both));

        SyntaxManager.FilterChecker limited = SyntaxManager.buildFilterChecker(both, ITEM_IDS, FEATURES);
        // With limit 1, index 2 fails after index 0 has passed, although both checkers accept it.
        limited.setLimit(1);
        assertTrue(limited.check(0, false));
        assertFalse(limited.check(2, false));

        SyntaxManager.FilterChecker ranged = SyntaxManager.buildFilterChecker(null, ITEM_IDS, FEATURES);
        // With range {2, 3} and 1, and the flag true, index 0 fails and index 1 passes; with the
        // flag false, index 1 fails.
        ranged.setRange(new int[]{2, 3}, 1);
        assertFalse(ranged.check(0, true));
        assertTrue(ranged.check(1, true));
        assertFalse(ranged.check(1, false));

        Checker ups = SyntaxManager.findChecker("IS");
        // For the source "tab:key:20@UPS", getSource returns "tab".
        assertTrue(ups.init("IS", "tab:key:20@UPS", "cid", "5"));
        assertEquals("tab", ups.getSource());
        // IS with two values "5,6" fails init.
        assertFalse(SyntaxManager.findChecker("IS").init("IS", "_itemInfo_", "cid", "5,6"));
        assertNull(SyntaxManager.findChecker("NO_SUCH"));
        // An empty command yields a null matcher, not one that fails to match.
        assertNull(SyntaxManager.matchBizSyntax(""));
    }
}
