/*
 * Runtime-retained type annotation, inherited by subclasses, that labels a checker class with a
 * rule name, an argument layout string and a required description.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BizChecker {

    String name() default "";

    String args() default "";

    String desc();

}
