/*
 * Equality rule: it passes when the item's feature, read as a long, equals the one configured
 * value, or when the item id does for a primary field.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.Map;

import lombok.Data;
import org.apache.commons.collections4.MapUtils;

@BizChecker(name = "IS", args = "tab,tag,val", desc = "单值是过滤")
@Data
public class IsChecker extends BaseChecker {

    private Long val;

    @Override
    protected boolean init(String... args) {
        if (null == args || args.length != 1) {
            return false;
        }
        this.val = Long.valueOf(args[0]);
        return true;
    }

    @Override
    public boolean check(Long itemId, Map<String, Object> feature) {
        if (primary) {
            return this.val.equals(itemId);
        }
        // A missing or non-numeric feature fails the check; a string such as "7" is parsed, so it
        // equals a configured 7.
        Long val = MapUtils.getLong(feature, field);
        if (null == val) {
            return false;
        }
        return this.val.equals(val);
    }

}
