package com.brivazo.algo.taichi.sdk.component.adjuster;

/**
 * 单机调节类，由 TaichiComponents 持有一个实例
 */
public class BizAdjuster {
}
