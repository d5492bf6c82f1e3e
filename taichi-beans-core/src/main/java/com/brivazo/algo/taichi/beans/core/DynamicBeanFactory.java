/*
 * Serves dynamic beans by alias or full class name on top of a BeanContext that it creates and
 * owns. getInstance maps an alias to the registered class name and returns null for beans that are
 * not registered. Otherwise it returns a cglib subclass proxy when no interfaces are given and a
 * JDK interface proxy when they are. registerBean forwards to the context and records the source's
 * alias only when the context returns true, which is only on a first successful registration.
 */
package com.brivazo.algo.taichi.beans.core;

import com.brivazo.algo.taichi.beans.api.BeanCreateException;
import com.brivazo.algo.taichi.beans.api.ConfigurableBean;
import com.brivazo.algo.taichi.beans.api.IBeanEventListener;
import com.brivazo.algo.taichi.beans.api.IBeanFactory;
import com.brivazo.algo.taichi.beans.api.schema.OperatorSchema;
import com.brivazo.algo.taichi.beans.core.exception.BeanRegisterException;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 动态Bean工厂
 */
public class DynamicBeanFactory implements IBeanFactory{
    private ClassLoader selfClassLoader;
    private final BeanContext beanContext;

    /**
     * Maps an alias to a full class name; each alias can be bound once, and names not found here
     * are treated as full class names.
     */
    private Map<String, String> aliasMap = new ConcurrentHashMap<>(128);

    /**
     * Listeners are grouped by class; this class only adds to the lists.
     */
    private Map<Class<?>, List<IBeanEventListener>> listenerMap = new ConcurrentHashMap<>();

    public DynamicBeanFactory() {
        this.selfClassLoader = this.getClass().getClassLoader();
        // Passing this lets the context return its factory through getBeanFactory.
        beanContext = new BeanContext(this);
    }

    public void addListener(Class<?> clazz,IBeanEventListener listener){
        List<IBeanEventListener> listeners = listenerMap.computeIfAbsent(clazz, (k) -> new CopyOnWriteArrayList<>());
        listeners.add(listener);
    }

    public void addAlias(String alias, String fullClassName){
        // putIfAbsent returns any existing binding, so a second addAlias for the same alias
        // throws, even if it names the same class.
        String fullName = aliasMap.putIfAbsent(alias, fullClassName);
        if(fullName != null) {
            throw new IllegalArgumentException("别名"+alias+"已存在！");
        }
    }

    public <T> T getInstance(ConfigurableBean configurableBean) throws BeanCreateException {
        // Overloads without a loader use the thread's context class loader; the loader matters
        // only for JDK proxies, since the cglib path uses the bean class's own loader.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        return getInstance(configurableBean,contextClassLoader);
    }

    public <T> T getInstance(ConfigurableBean configurableBean, ClassLoader loader) throws BeanCreateException {
        return getInstance(configurableBean,null,loader);
    }

    public <T> T getInstance(ConfigurableBean configurableBean, Class<?>[] interfaces) throws BeanCreateException {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        return getInstance(configurableBean, interfaces, contextClassLoader);
    }

    public <T> T getInstance(ConfigurableBean configurableBean, Class<?>[] interfaces, ClassLoader loader)
            throws BeanCreateException {
        // For example, alias "foo" registered for com.x.Foo resolves to com.x.Foo, while
        // "com.x.Foo" itself passes through unchanged.
        String beanClassName = aliasMap.getOrDefault(configurableBean.getAliasOrFullClassName(),configurableBean.getAliasOrFullClassName());
        if(!beanContext.isRegister(beanClassName)){
            return null;
        }
        // A null or empty interface array selects the cglib path, whose result is an instance of
        // the bean class; otherwise the result implements only the given interfaces. The cast to T
        // is unchecked.
        if(interfaces == null || interfaces.length == 0){
            return (T) beanContext.createCglibProxyBean(beanClassName,configurableBean.getConfigMap());
        }
        return (T) beanContext.createJdkProxyBean(beanClassName,configurableBean.getConfigMap(),interfaces,loader);
    }

    @Override
    public boolean registerBean(SourcePackage source) throws BeanRegisterException {
        boolean registerBean = beanContext.registerBean(source);
        if(registerBean){
            addAlias(source.getAliasName(), source.getMainClassName());
            return true;
        }
        return false;
    }

    @Override
    public List<OperatorSchema> getSchemaList(String alias) throws Exception {
        // Accepts an alias or a full class name, resolved the same way as in getInstance.
        return beanContext.getSchemaList(aliasMap.getOrDefault(alias, alias));
    }
}
