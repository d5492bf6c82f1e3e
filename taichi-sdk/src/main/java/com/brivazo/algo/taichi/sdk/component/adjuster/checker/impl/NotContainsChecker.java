/*
 * Negated membership rule: it passes when the configured long is absent from the item's feature,
 * parsed from a number list or a space-separated string. For a primary field, it passes when the
 * value differs from the item id.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@BizChecker(name = "NOT_CONTAINS", args = "tab,tag,val", desc = "单值非包含过滤")
@Data
public class NotContainsChecker extends BaseChecker {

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
            return !val.equals(itemId);
        }
        Object values = feature.get(this.field);
        Set<Long> valsSet = new HashSet<>();
        // Parsing matches the contains rule; other types or a missing feature leave the set empty.
        if (values instanceof List) {
            ((List<Number>) values).forEach(value -> valsSet.add(value.longValue()));
        }else if (values instanceof String) {
            String[] tValues = StringUtils.split((String) values, ' ');
            for (String tValue : tValues) {
                valsSet.add(Long.parseLong(tValue));
            }
        }
        if (null == valsSet) {
            return false;
        }
        // An empty set passes. For example, val 5 with "3 7" passes, but with "5" it fails.
        return !valsSet.contains(this.val);
    }
    
}
