package com.brivazo.algo.taichi.sdk.component.adjuster.checker;

import com.brivazo.algo.taichi.sdk.component.adjuster.checker.impl.BaseChecker;
import lombok.Getter;
import lombok.Setter;

/**
 * What a @BizChecker annotation declares, and the checker class it sits on.
 */
@Setter
public class BizCheckerInfo {

    private String name;

    private String args;

    private String desc;

    @Getter
    private Class<? extends BaseChecker> selectorClass;
}
