/*
 * Inequality rule: it passes when the item's feature, read as a long, differs from the configured
 * value, or when the item id does for a primary field.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.Map;

import lombok.Data;
import org.apache.commons.collections4.MapUtils;

@BizChecker(name = "NOT", args = "tab,tag,val", desc = "单值非过滤")
@Data
public class NotChecker extends BaseChecker {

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
            return !this.val.equals(itemId);
        }
        Long val = MapUtils.getLong(feature, field);
        if (null == val) {
            // A missing or unparseable feature counts as different, so it passes, whereas the
            // equality rule fails in this case.
            return true;
        }
        return !this.val.equals(val);
    }

}
