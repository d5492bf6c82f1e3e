/*
 * Intersection rule: it passes when at least one element of the item's list feature is in the
 * configured set of longs. For a primary field, it passes when the item id is in the set.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

@BizChecker(name = "INTERSECT", args = "tab,tag,val1,val2,...", desc = "集合交集过滤")
@Data
public class IntersectChecker extends BaseChecker {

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
        // The feature must be a List of numbers; any other non-null type makes this cast throw
        // ClassCastException.
        List<Number> vals = (List<Number>) MapUtils.getObject(feature, field);
        // A missing or empty list has no overlap, so it fails.
        if (CollectionUtils.isEmpty(vals)) {
            return false;
        }
        for (Number val : vals) {
            // Elements are compared by long value, so an Integer 2 matches a configured 2. For
            // example, set {1,2} with feature [3,2] returns true on the second element.
            if (this.vals.contains(val.longValue())) {
                return true;
            }
        }
        return false;
    }

}
