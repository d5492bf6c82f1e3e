/*
 * Type marker annotation with no elements, kept at runtime so reflection can check for it.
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
public @interface TaiChiUtil {
}
