/*
 * Set-membership rule: init parses every arg into a set of longs. Check passes when the item's
 * single feature value, or the item id for a primary field, is in that set.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.MapUtils;

@BizChecker(name = "IN", args = "tab,tag,val1,val2,...", desc = "集合是过滤")
@Data
public class InChecker extends BaseChecker {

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
            return vals.contains(itemId);
        }
        // MapUtils.getLong takes a Number's long value or parses a String; a missing or
        // unparseable value gives null and fails the check.
        Long val = MapUtils.getLong(feature, field);
        if (null == val) {
            return false;
        }
        return vals.contains(val);
    }

}
