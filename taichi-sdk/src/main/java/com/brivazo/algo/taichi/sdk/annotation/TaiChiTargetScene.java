/*
 * Deprecated, documented annotation kept at runtime and placed on types; it carries an optional
 * scene name and description for empty-result delivery.
 */
package com.brivazo.algo.taichi.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Deprecated
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})

public @interface TaiChiTargetScene {

    /**
     * 空结果下发场景名字
     */
    String scene() default "";

    /**
     * 空结果下发场景描述
     */
    String desc() default "";
}
