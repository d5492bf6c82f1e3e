package com.brivazo.algo.taichi.beans.core.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call is sent to the public method of the current actualObj with the same name and
 * parameters. This lets a refreshed object of another class keep serving the proxy.
 */
public class CglibProxyHandler extends RefreshableProxy implements MethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(CglibProxyHandler.class);

    private final Object lock = new Object();
    private volatile boolean fastMode = false;
    private volatile Map<String, Method> slowCache;
    private volatile Map<Integer, Method> fastCache;

    public CglibProxyHandler(Object actualObj) {
        super(actualObj);
        assemblePrincipal(actualObj);
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
        Method selfMethod = null;
        Object target;
        if (actualObj == null) {
            throw new RuntimeException("未装配就绪！");
        }
        // The object, the mode flag and its cache are read under the same lock that swaps them, so
        // a lookup never pairs fast mode with a null fast cache, nor a method with an object of
        // another class.
        synchronized (lock) {
            target = actualObj;
            if (fastMode) {
                // Fast key = parameter count * 31 + name hash, e.g. run(a, b) gives 62 +
                // "run".hashCode(). Parameter types are ignored here.
                int hash = objects.length * 31 + method.getName().hashCode();
                selfMethod = fastCache.get(hash);
            } else {
                // The slow key is the name followed by the parameter type names, joined with no
                // separator.
                StringBuilder sb = new StringBuilder(method.getName());
                for (Class<?> type : method.getParameterTypes()) {
                    sb.append(type.getName());
                }
                selfMethod = slowCache.get(sb.toString());
            }
        }
        // The current object has no method matching the proxied one.
        if (selfMethod == null) {
            throw new RuntimeException("加载的类和注入实例的方法不一致!" + target.getClass().toString());
        }
        // Exceptions thrown by the target come wrapped in InvocationTargetException; the caller
        // gets the target's own exception.
        try {
            return selfMethod.invoke(target, objects);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    @Override
    public boolean refresh(Object principal) {
        assemblePrincipal(principal);
        return true;
    }

    private void assemblePrincipal(Object principal) {
        // Both maps are filled locally and published only at the end, together with the object,
        // so callers never see a half-built cache or a cache of another class.
        Map<String, Method> slowCache = new HashMap<>();
        Map<Integer, Method> fastCache = new HashMap<>();
        // getMethods includes inherited public methods, including those of Object.
        Method[] methods = principal.getClass().getMethods();
        for (Method method : methods) {
            StringBuilder key = new StringBuilder(method.getName());
            Class<?>[] parameterTypes = method.getParameterTypes();
            for (Class<?> type : parameterTypes) {
                key.append(type.getName());
            }
            int hash = parameterTypes.length * 31 + method.getName().hashCode();
            slowCache.put(key.toString(), method);
            fastCache.put(hash, method);
        }

        // 方法名和参数个数无冲突时使用快速查找
        synchronized (lock) {
            this.actualObj = principal;
            // Sizes match only when no two methods share a fast key. Overloads with the same
            // parameter count collide and force slow mode.
            if (fastCache.size() == methods.length) {
                this.fastMode = true;
                this.fastCache = fastCache;
                this.slowCache = null;
            } else {
                this.fastMode = false;
                this.slowCache = slowCache;
                this.fastCache = null;
            }
        }
        log.info("cglib proxy bean {} run the [{}] mode", actualObj.getClass().getName(), fastMode ? "fast" : "slow");
    }
}
