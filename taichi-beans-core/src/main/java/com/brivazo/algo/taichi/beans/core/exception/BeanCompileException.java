/*
 * Thrown when compiling a bean source package fails, keeping the underlying cause.
 */
package com.brivazo.algo.taichi.beans.core.exception;

public class BeanCompileException extends BeanRegisterException {
    public BeanCompileException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
