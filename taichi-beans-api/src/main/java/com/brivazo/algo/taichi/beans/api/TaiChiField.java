/*
 * Field annotation kept at runtime, so reflection can read its label and def strings, which
 * default to empty.
 */
package com.brivazo.algo.taichi.beans.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TaiChiField {

    String label() default "";

    String def() default "";

}
