/*
 * Registers at class load every BaseChecker subtype under this package that carries @BizChecker,
 * keyed by its annotation name. findChecker instantiates a checker by that name, matchBizSyntax
 * matches commands shaped NAME(arg,arg,values), and buildFilterChecker wraps checkers as
 * BizFilters over parallel item-id and feature lists. FilterChecker.check accepts an index only
 * when the limit, the range and every filter allow it.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizChecker;
import com.brivazo.algo.taichi.sdk.component.adjuster.checker.BizCheckerInfo;
import com.brivazo.algo.taichi.sdk.component.adjuster.checker.Checker;
import com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl.BaseChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyntaxManager {

    private static final Logger log = LoggerFactory.getLogger(SyntaxManager.class);

    /**
     * Group 1 is the name; the optional parenthesised part fills groups 3, 4 and 5, e.g.
     * "BRAND(item:brand,in,a,b)" yields BRAND, item:brand, in and a,b.
     */
    private static Pattern bizSyntaxReg = Pattern.compile("([A-Z_]+)(\\(([\\w:@]+),(\\w+),([\u4e00-\u9fa5\\w\\-*.,]+)\\))?");

    private static Map<String, BizCheckerInfo> checkerInfoMap = new HashMap<>();

    static {
        Reflections reflections = new Reflections(SyntaxManager.class.getPackage().getName());
        Set<Class<? extends BaseChecker>> checkerClazzList = reflections.getSubTypesOf(BaseChecker.class);
        for (Class<? extends BaseChecker> foundClazz : checkerClazzList) {
            BizChecker scriptAnn = foundClazz.getAnnotation(BizChecker.class);
            // Unannotated subtypes are skipped; a repeated name overwrites the earlier entry,
            // following the set's iteration order.
            if (null != scriptAnn) {
                BizCheckerInfo checkerInfo = new BizCheckerInfo();
                checkerInfo.setName(scriptAnn.name());
                checkerInfo.setArgs(scriptAnn.args());
                checkerInfo.setDesc(scriptAnn.desc());
                checkerInfo.setSelectorClass(foundClazz);
                checkerInfoMap.put(scriptAnn.name(), checkerInfo);
            }
        }
    }

    /**
     * A null checker list yields an empty filter list, for which check returns its ignoreEmpty
     * argument.
     */
    public static FilterChecker buildFilterChecker(List<Checker> checkers, List<Long> itemIds, List<Map<String, Object>> features) {
        List<BizFilter> bizFilters = new ArrayList<>();
        if (null != checkers) {
            for (Checker checker : checkers) {
                bizFilters.add(new BizFilter(checker, itemIds, features));
            }
        }
        return new FilterChecker(bizFilters);
    }

    public static Matcher matchBizSyntax(String command) {
        if (StringUtils.isEmpty(command)) {
            return null;
        }
        // Returns an unapplied Matcher; the caller must run matches or find before reading groups.
        return bizSyntaxReg.matcher(command);
    }

    public static Checker findChecker(String checker) {
        try {
            BizCheckerInfo checkerInfo = checkerInfoMap.get(checker);
            if (null == checkerInfo) {
                return null;
            }
            // Each call returns a new instance, which needs an accessible no-argument constructor;
            // unknown names and creation failures give null.
            return checkerInfo.getSelectorClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.warn("find checker with exception", e);
            return null;
        }
    }

    /**
     * Stateful: limitCount counts accepted indexes, so one instance serves a single pass; setLimit
     * resets the count.
     */
    public static class FilterChecker {

        List<BizFilter> filters;
        int limit;
        int limitCount;
        int[] range;
        int offset;

        FilterChecker(List<BizFilter> filters) {
            this.filters = filters;
        }

        public void setLimit(int limit) {
            this.limit = limit;
            this.limitCount = 0;
        }

        public void setRange(int[] range, int offset) {
            this.range = range;
            this.offset = offset;
        }

        private boolean checkRange(final int index) {
            if (null == range) {
                return true;
            }
            // Bounds are inclusive and apply to index + offset; with range {10,19} and offset 10,
            // index 5 maps to 15 and passes.
            final int oriIndex = index + offset;
            return range[0] <= oriIndex && oriIndex <= range[1];
        }

        private boolean checkLimit() {
            // A limit of 0 or less means unlimited; with limit 3, after three accepts 3 > 3 is
            // false and every later index is rejected.
            return limit <= 0 || limit > limitCount;
        }

        private boolean checkBizFilters(final int index, final boolean ignoreEmpty) {
            if (CollectionUtils.isEmpty(filters)) {
                return ignoreEmpty;
            }
            for (BizFilter filter : filters) {
                if (!filter.check(index)) {
                    return false;
                }
            }
            return true;
        }

        public boolean check(final int index, final boolean ignoreEmpty) {
            // Short-circuiting skips the filters once the limit is reached or the index is out of
            // range; the count grows only on acceptance.
            if (checkLimit() && checkRange(index) && checkBizFilters(index, ignoreEmpty)) {
                limitCount++;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Binds one Checker to item-id and feature lists shared by all filters; both lists must be
     * longer than any index checked.
     */
    @SuppressWarnings("unchecked")
    static class BizFilter {

        Checker checker;
        List<Long> itemIds;
        List<Map<String, Object>> features;
        Map<String, Object> feature;

        BizFilter(Checker checker, List<Long> itemIds, List<Map<String, Object>> features) {
            this.checker = checker;
            this.itemIds = itemIds;
            this.features = features;
        }

        boolean check(int index) {
            // The per-index feature map is used unless the single feature field is set, which then
            // applies to every index.
            return checker.check(itemIds.get(index), null == feature ? features.get(index) : feature);
        }
    }

}
