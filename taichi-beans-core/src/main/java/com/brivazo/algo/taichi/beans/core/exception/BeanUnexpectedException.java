/*
 * Wraps an unforeseen failure during bean creation, putting the bean name and the given message
 * ahead of the cause.
 */
package com.brivazo.algo.taichi.beans.core.exception;

import com.brivazo.algo.taichi.beans.api.BeanCreateException;

public class BeanUnexpectedException extends BeanCreateException {
    public BeanUnexpectedException(String beanName, String msg, Throwable cause) {
        super("Bean[" + beanName + "] 创建时发生了预期外的异常：" + msg, cause);
    }
}
