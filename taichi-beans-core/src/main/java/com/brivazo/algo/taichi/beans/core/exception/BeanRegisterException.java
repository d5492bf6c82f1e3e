package com.brivazo.algo.taichi.beans.core.exception;

import com.brivazo.algo.taichi.beans.api.BeanCreateException;

/**
 * Raised when a bean source package cannot be registered.
 */
public class BeanRegisterException extends BeanCreateException {
    public BeanRegisterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
