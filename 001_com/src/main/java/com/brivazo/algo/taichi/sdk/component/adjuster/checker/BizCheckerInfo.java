package com.brivazo.algo.taichi.sdk.component.adjuster.checker;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl.BaseChecker;
import lombok.Data;

/**
 * What a @BizChecker annotation declares, and the checker class it sits on.
 */
@Data
public class BizCheckerInfo {

    private String name;

    private String args;

    private String desc;

    private Class<? extends BaseChecker> selectorClass;
}
