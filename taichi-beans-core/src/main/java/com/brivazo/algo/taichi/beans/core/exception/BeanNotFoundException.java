/*
 * Signals that no bean is registered under a name. The single-name constructor builds its own
 * message around that name.
 */
package com.brivazo.algo.taichi.beans.core.exception;

import com.brivazo.algo.taichi.beans.api.BeanCreateException;

public class BeanNotFoundException extends BeanCreateException {
    public BeanNotFoundException(String beanName) {
        super("找不到名称为[" + beanName + "]的bean，是否未注册？");
    }

    public BeanNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
