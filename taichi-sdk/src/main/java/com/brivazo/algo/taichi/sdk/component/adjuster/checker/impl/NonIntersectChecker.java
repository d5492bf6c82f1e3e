/*
 * Disjointness rule, the negation of the intersection rule. It passes when no element of the
 * item's list feature is in the configured set of longs. For a primary field, it passes when the
 * item id is outside that set.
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

@BizChecker(name = "NON_INTERSECT", args = "tab,tag,val1,val2,...", desc = "集合非交集过滤")
@Data
public class NonIntersectChecker extends BaseChecker {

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
            return !this.vals.contains(itemId);
        }
        // Any non-null feature that is not a List makes this cast throw ClassCastException.
        List<Number> vals = (List<Number>) MapUtils.getObject(feature, field);
        if (CollectionUtils.isEmpty(vals)) {
            // No values means nothing overlaps, so a missing or empty list passes.
            return true;
        }
        for (Number val : vals) {
            // One shared value is enough to fail. For example, set {1,2} with [3,4] passes, but
            // with [4,1] it fails at the second element.
            if (this.vals.contains(val.longValue())) {
                return false;
            }
        }
        return true;
    }

}
