/*
 * Substring rule on a string feature: it passes when the configured text occurs inside the
 * feature's string form. A primary field instead needs the item id's decimal text to match
 * exactly.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;

import java.util.Map;

import lombok.Data;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@BizChecker(name = "INDEX_OF", args = "tab,tag,val", desc = "单值子串过滤 - 支持中英文字符串")
@Data
public class IndexOfChecker extends BaseChecker {

    private String val;

    @Override
    protected boolean init(String... args) {
        if (null == args || args.length != 1) {
            return false;
        }
        this.val = args[0];
        return true;
    }

    @Override
    public boolean check(Long itemId, Map<String, Object> feature) {
        // 特殊主属性处理
        if (primary) {
            return StringUtils.equals(this.val, itemId.toString());
        }
        // getString uses the value's toString, so numeric features are matched by their digits.
        String val = MapUtils.getString(feature, field);
        if (null == val) {
            return false;
        }
        // The match is case-sensitive; for example, val "bc" matches "abcd" but not "ABCD".
        return StringUtils.contains(val, this.val);
    }

}
