/*
 * Type annotation kept at runtime, with an optional name that defaults to the empty string and can
 * be read through reflection.
 */
package com.brivazo.algo.taichi.beans.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaiChiOperator {

    String name() default "";

}
