/*
 * Shared setup for every checker: init records name, source and field, parses an optional source
 * suffix into extra settings, then hands the comma-split args to the subclass's own init.
 * Subclasses read the protected fields in check. The primary flag tells them to compare against
 * the item id itself instead of a feature value.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.Checker;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseChecker implements Serializable, Checker {

    protected String name;

    protected String source;

    protected String field;

    protected boolean primary;
    
    private boolean ups;

    private String upsKey;

    private Integer upsSize;

    @Override
    public boolean init(String name, String source, String field, String args) {
        this.name = name;
        this.source = source;
        this.field = field;
        // Primary only when source is exactly "_itemInfo_" and field begins with "_id_"; check
        // then tests itemId rather than the feature map.
        this.primary = "_itemInfo_".equals(source) && StringUtils.startsWith(field, "_id_");
        this.ups = StringUtils.endsWith(source, "@UPS");
        if (ups) {
            source = StringUtils.removeEnd(source, "@UPS");
            if (StringUtils.isEmpty(source)) {
                return false;
            }
            // Takes up to three colon parts: source, key, size. For example, "tbl:k:20@UPS" gives
            // source "tbl", key "k" and size 20; "tbl:k" gives size 50; "tbl" alone gives a null
            // key and size 1.
            String[] tabArr = StringUtils.split(source, ':');
            if (tabArr.length == 0 || tabArr.length > 3) {
                return false;
            }
            this.source = tabArr[0];
            this.upsKey = tabArr.length >= 2 ? tabArr[1] : null;
            this.upsSize = tabArr.length == 2 ?
                    50 :
                    tabArr.length == 3 ? Integer.valueOf(tabArr[2]) : 1;
        }
        // Empty tokens are kept, so "1,,2" yields three args, and the empty one makes a numeric
        // subclass init throw NumberFormatException. Null args reach the subclass as null, which
        // each shown subclass rejects.
        return init(StringUtils.splitPreserveAllTokens(args, ','));
    }

    protected abstract boolean init(String... args);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getField() {
        return field;
    }
}
