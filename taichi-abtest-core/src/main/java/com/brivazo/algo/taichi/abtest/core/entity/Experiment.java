/*
 * Experiment entity with match checks: the default flag counts only when it equals 1, and two
 * segmentation-rule tests serve Region's UUID and hash shunting.
 */
package com.brivazo.algo.taichi.abtest.core.entity;

import com.brivazo.algo.taichi.abtest.core.repository.AbTestExperiment;
import com.brivazo.algo.taichi.abtest.core.util.IntervalUtil;

import org.apache.commons.lang3.StringUtils;

public class Experiment extends AbTestExperiment {

    public boolean isDefault() {
        return getIsDefault() == 1;
    }

    public boolean isHitedUuidSegmentRule(String uuidPositionVal) {

        if (StringUtils.isEmpty(uuidPositionVal) || StringUtils.isEmpty(getSegmentationRule())) {
            return false;
        }

        // This is a case-insensitive substring test, so a rule "a,b,c" is hit by the character
        // "B".
        return getSegmentationRule().toLowerCase().contains(uuidPositionVal.toLowerCase());
    }

    public boolean isHitedHashSegmentRule(int hashVal) {
        if (StringUtils.isEmpty(getSegmentationRule())) {
            return false;
        }

        // The bucket number is passed as text and checked against the interval written in the
        // rule.
        return IntervalUtil.isInTheInterval(hashVal + "", getSegmentationRule());
    }

}
