/*
 * Single-value membership rule. It passes when the configured long appears in the item's
 * multi-valued feature, given as a number list or a space-separated string. For a primary field,
 * it passes when the value equals the item id.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@BizChecker(name = "CONTAINS", args = "tab,tag,val", desc = "单值包含过滤")
@Data
public class ContainsChecker extends BaseChecker {

    private Long val;

    @Override
    protected boolean init(String... args) {
        if (null == args || args.length != 1) {
            return false;
        }
        // A non-numeric arg throws NumberFormatException here instead of returning false.
        this.val = Long.valueOf(args[0]);
        return true;
    }

    @Override
    public boolean check(Long itemId, Map<String, Object> feature) {
        // 特殊主属性处理
        if (primary) {
            return this.val.equals(itemId);
        }
        Object values = feature.get(this.field);
        Set<Long> valsSet = new HashSet<>();
        // The feature may be a List of numbers, read as longs, or a space-separated string such as "3 5 7".
        if (values instanceof List) {
            ((List<Number>) values).forEach(value -> valsSet.add(value.longValue()));
        }else if (values instanceof String) {
            String[] tValues = StringUtils.split((String) values, ' ');
            for (String tValue : tValues) {
                // Any non-numeric token throws NumberFormatException out of check.
                valsSet.add(Long.parseLong(tValue));
            }
        }
        if (null == valsSet) {
            return false;
        }
        // A missing feature, or one of another type, leaves the set empty, so the result is false.
        // For example, val 5 with "3 5 7" is true.
        return valsSet.contains(this.val);
    }

}
