package com.brivazo.algo.taichi.abtest.core.util;

import java.math.BigDecimal;

public class IntervalUtil {

    /**
     * Whether a number lies in an interval rule: "[" and "]" are closed ends, "(" and ")" open
     * ones. For example, "50" is in "[1,50]" but not in "[1,50)". A value or rule that is not of
     * that form is in no interval.
     */
    public static boolean isInTheInterval(String value, String interval) {
        if (value == null || interval == null) {
            return false;
        }
        String rule = interval.trim();
        if (rule.length() < 2) {
            return false;
        }
        char left = rule.charAt(0);
        char right = rule.charAt(rule.length() - 1);
        String[] bounds = rule.substring(1, rule.length() - 1).split(",");
        if ((left != '[' && left != '(') || (right != ']' && right != ')') || bounds.length != 2) {
            return false;
        }
        try {
            BigDecimal number = new BigDecimal(value.trim());
            int toLower = number.compareTo(new BigDecimal(bounds[0].trim()));
            int toUpper = number.compareTo(new BigDecimal(bounds[1].trim()));
            return (left == '[' ? toLower >= 0 : toLower > 0) && (right == ']' ? toUpper <= 0 : toUpper < 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
