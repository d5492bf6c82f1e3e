/*
 * Signals a failure to inject a value into a bean field. One constructor takes a ready message;
 * the other builds it from the bean name, field name, field type and value.
 */
package com.brivazo.algo.taichi.beans.core.exception;

import com.brivazo.algo.taichi.beans.api.BeanCreateException;

public class BeanFieldInjectException extends BeanCreateException {
    public BeanFieldInjectException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public BeanFieldInjectException(String beanName, String fieldName, String fieldType, String val, Throwable cause) {
        super(String.format("字段注入异常！Bean:[%s] Field:%s[%s] 注入值：[%s]", beanName, fieldName, fieldType, val), cause);
    }
}
