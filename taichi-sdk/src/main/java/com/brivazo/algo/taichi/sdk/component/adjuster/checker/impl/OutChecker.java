/*
 * Set-exclusion rule: init parses every arg into a set of longs. Check passes when the item's
 * single feature value, or the item id for a primary field, is not in that set.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.MapUtils;

@BizChecker(name = "OUT", args = "tab,tag,val1,val2,...", desc = "集合非过滤")
@Data
public class OutChecker extends BaseChecker {

    private Set<Long> vals;

    @Override
    protected boolean init(String... args) {
        if (null == args || args.length == 0) {
            return false;
        }
        vals = new HashSet<>();
        for (String arg : args) {
            vals.add(Long.valueOf(arg));
        }
        return true;

    }

    @Override
    public boolean check(Long itemId, Map<String, Object> feature) {
        if (primary) {
            return !vals.contains(itemId);
        }
        Long val = MapUtils.getLong(feature, field);
        if (null == val) {
            // A missing or unparseable value lies outside every set, so it passes. For example,
            // set {1,2} passes 3 and fails 2.
            return true;
        }
        return !vals.contains(val);
    }

}
