package com.brivazo.algo.taichi.beans.api;

/**
 * Raised when a bean cannot be registered or created; the parent of the bean factory's exceptions.
 */
public class BeanCreateException extends Exception {
    public BeanCreateException(String msg) {
        super(msg);
    }

    public BeanCreateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
