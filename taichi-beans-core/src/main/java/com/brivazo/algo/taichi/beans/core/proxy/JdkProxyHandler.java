/*
 * Sends every call made through a JDK dynamic proxy to the current target held by
 * RefreshableProxy. refresh swaps that target, and the proxy object stays the same.
 */
package com.brivazo.algo.taichi.beans.core.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JdkProxyHandler extends RefreshableProxy implements InvocationHandler {
    public JdkProxyHandler(Object actualObj) {
        super(actualObj);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (actualObj == null) {
            throw new RuntimeException("对象尚未装载！");
        }
        // The caller gets the target's own exception, not the InvocationTargetException around it.
        try {
            // Invokes the proxied method reflectively on the current target, whose class must
            // declare or inherit that method.
            return method.invoke(actualObj, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    @Override
    public boolean refresh(Object principal) {
        this.actualObj = principal;
        return true;
    }
}
