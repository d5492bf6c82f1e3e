/*
 * Collects the values of one field from a list of document maps as strings, either as a distinct
 * set or as an ordered list.
 */
package com.brivazo.algo.taichi.sdk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonItemTool {

    /**
     * 获取某字段的值的集合（去重）
     *
     * @param items
     * @param key
     * @return 参数不对返回空set
     */
    public static Set<String> getValueSet(List<Map<String, Object>> items, String key) {
        // Null or empty items, or an empty key, gives an immutable empty set.
        if (CollectionUtils.isEmpty(items) || StringUtils.isEmpty(key)) {
            return Collections.emptySet();
        }

        Set<String> itemIds = new HashSet<>(items.size());
        for (Map<String, Object> item : items) {
            Object idVal = MapUtils.getObject(item, key);
            // Documents without the field, or with a null value, are skipped. Values are compared
            // by their string form, so 101 and "101" count once.
            if (idVal != null) {
                itemIds.add(idVal.toString());
            }
        }

        return itemIds;
    }

    /**
     * 按顺序获取某字段的值的列表
     *
     * @param items
     * @param key
     * @return 参数不对返回空list
     */
    public static List<String> getValueList(List<Map<String, Object>> items, String key) {
        // Unlike getValueSet, order and duplicates are kept: values 3, 1, 3 give the list 3, 1, 3.
        if (CollectionUtils.isEmpty(items) || StringUtils.isEmpty(key)) {
            return Collections.emptyList();
        }
        List<String> itemIds = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {

            Object idVal = MapUtils.getObject(items.get(i), key);
            itemIds.add(idVal.toString());
        }

        return itemIds;
    }


}
