/*
 * Keeps, for each bean class name, the registered source package and every proxy handed out for
 * it. It builds beans from dynamically compiled classes and swaps fresh instances into existing
 * proxies when a bean's source is registered again. Callers first register a SourcePackage, which
 * compiles it. createJdkProxyBean or createCglibProxyBean then load the class through the bean's
 * loader, instantiate it, inject configuration values and referenced beans, and wrap it in a
 * refreshable handler. Handlers are recorded so that a later registerBean of the same class can
 * rebuild each target with that handler's original configuration. Creation and registration are
 * synchronized on the context, which also guards the set of beans under construction.
 */
package com.brivazo.algo.taichi.beans.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.brivazo.algo.taichi.beans.api.BeanCreateException;
import com.brivazo.algo.taichi.beans.api.IBeanFactory;
import com.brivazo.algo.taichi.beans.api.TaiChiField;
import com.brivazo.algo.taichi.beans.api.TaiChiReference;
import com.brivazo.algo.taichi.beans.api.schema.OperatorSchema;
import com.brivazo.algo.taichi.beans.core.exception.BeanCompileException;
import com.brivazo.algo.taichi.beans.core.exception.BeanFieldInjectException;
import com.brivazo.algo.taichi.beans.core.exception.BeanNotFoundException;
import com.brivazo.algo.taichi.beans.core.exception.BeanRegisterException;
import com.brivazo.algo.taichi.beans.core.exception.BeanUnexpectedException;
import com.brivazo.algo.taichi.beans.core.loader.BeanClassLoader;
import com.brivazo.algo.taichi.beans.core.proxy.CglibProxyHandler;
import com.brivazo.algo.taichi.beans.core.proxy.JdkProxyHandler;
import com.brivazo.algo.taichi.beans.core.proxy.RefreshableProxy;
import com.brivazo.algo.taichi.beans.core.repository.SourceRepository;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.common.config.ConfigMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.cglib.proxy.Enhancer;

/**
 * Bean运行上下文（shared）
 *
 */
public class BeanContext {

    /**
     * The owning factory; this class only stores it and returns it from getBeanFactory.
     */
    private IBeanFactory beanFactory; //代表当前上下文的BeanFactory

    /**
     * Filled once per bean name by createJdkProxyBean, so the first call's class loader and
     * interfaces fix the JDK proxy class used by every later call with that name.
     */
    private Map<String, Class<?>> proxyClassMap = new ConcurrentHashMap<>(512); //存放 beanId-代理类映射（唯一）
    /**
     * Caches the InvocationHandler constructor once per bean name, so later JDK proxies skip the
     * getConstructor lookup.
     */
    private Map<String, Constructor<?>> proxyClassConstructMap = new ConcurrentHashMap<>(512); //存放 beanId-代理类构造器映射（唯一）
    /**
     * Each create call appends one proxy and nothing in this class removes entries, so a list
     * holds every proxy created for that name.
     */
    private Map<String, List<Object>> proxyBeanMap = new ConcurrentHashMap<>(1024); //存放 beanId-代理类实例映射（一对多）
    /**
     * Holds one handler per created proxy, and registerBean walks these lists to refresh targets;
     * copy-on-write lists let that iteration run without ConcurrentModificationException.
     */
    private Map<String, List<RefreshableProxy>> proxyBeanHandlerMap = new ConcurrentHashMap<>(1024); //存放 beanId-代理类Handler映射（一对多）

    /**
     * isRegister checks only for a key here; registerBean puts or replaces the value only after a
     * successful compile.
     */
    private Map<String, SourcePackage> sourceMap = new ConcurrentHashMap<>(512); //存放 beanId-当前源码包映射（唯一）

    private Set<String> resolvingBeans = new HashSet<>(); //正在解析的beanId（只在同步方法中使用）

    public BeanContext(IBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    /**
     * 创建Jdk代理类对象
     * @param beanName beanId
     * @param configMap 配置文件Map
     * @param interfaces 代理的接口的class列表
     * @param loader 类加载器
     * @return 代理后的对象
     */
    public synchronized Object createJdkProxyBean(String beanName, ConfigMap configMap , Class<?>[] interfaces, ClassLoader loader)
            throws BeanUnexpectedException, BeanFieldInjectException, BeanNotFoundException {
        // Steps run in order: get or build the cached proxy constructor, resolve a fresh bean,
        // wrap it in a handler, record the handler, then instantiate and record the proxy. Every
        // call builds a new bean instance; only the proxy class and constructor are shared between
        // calls.
        Constructor<?> constructor = proxyClassConstructMap.get(beanName);
        if (constructor == null) {
            // Proxy.getProxyClass yields a class implementing the given interfaces in the given
            // loader; the bean name serves only as the cache key.
            Class<?> proxyClass = proxyClassMap.computeIfAbsent(beanName,(className) -> Proxy.getProxyClass(loader, interfaces));
            try {
                // JDK proxy classes have a public constructor that takes one InvocationHandler,
                // which newInstance is called with below.
                constructor = proxyClass.getConstructor(new Class[]{InvocationHandler.class});
            } catch (Exception e) {
                throw new BeanUnexpectedException(beanName, "proxy#getConstructor", e);
            }
            proxyClassConstructMap.putIfAbsent(beanName,constructor);
        }
        // Resolving only after the constructor is ready means that a failure to build the proxy
        // class stops the call before any bean is instantiated.
        Object bean = resolveBean(beanName,configMap);
        JdkProxyHandler jdkProxyHandler = new JdkProxyHandler(bean);
        // The config is kept on the handler so registerBean can rebuild the target with the same
        // values; a null config leaves it unset.
        if(configMap != null) {
            jdkProxyHandler.setOriginConfigMap(configMap);
        }
        // Recording the handler here is what lets a later re-registration of this bean reach the
        // proxy returned below.
        List<RefreshableProxy> refreshableProxies = proxyBeanHandlerMap.computeIfAbsent(beanName, (k) -> new CopyOnWriteArrayList<>());
        refreshableProxies.add(jdkProxyHandler);
        Object instance = null;
        try {
            instance = constructor.newInstance(jdkProxyHandler);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new BeanUnexpectedException(beanName,"proxy#newInstance",e);
        }
        List<Object> beans = proxyBeanMap.computeIfAbsent(beanName, (k) -> new CopyOnWriteArrayList<>());
        beans.add(instance);
        return instance;
    }

    /**
     * 创建cglib代理类对象
     * @param beanName beanId
     * @param configMap 配置文件Map
     * @return 代理后的对象
     */
    public synchronized Object createCglibProxyBean(String beanName, ConfigMap configMap) throws BeanUnexpectedException, BeanFieldInjectException, BeanNotFoundException {
        // No proxy class is cached on this path: each call builds a new Enhancer, and the proxy is
        // a subclass of the bean's own class, so it can be assigned to fields typed with that
        // class, as injectReference does.
        Object bean = resolveBean(beanName, configMap);
        CglibProxyHandler cglibProxyHandler = new CglibProxyHandler(bean);
        if(configMap != null) {
            cglibProxyHandler.setOriginConfigMap(configMap);
        }
        // The proxy subclasses the bean's class and routes calls to the handler, which holds the
        // real target; enhancer.create() runs the bean class's no-argument constructor for the
        // proxy object itself, apart from the target instance.
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(bean.getClass());
        enhancer.setCallback(cglibProxyHandler);
        enhancer.setClassLoader(bean.getClass().getClassLoader());
        //代理类使用被代理Bean的ClassLoader加载
        Object instance = enhancer.create();
        // Recorded the same way as JDK proxies, so registerBean refreshes both kinds alike.
        List<RefreshableProxy> refreshableProxies = proxyBeanHandlerMap.computeIfAbsent(beanName, (k) -> new CopyOnWriteArrayList<>());
        refreshableProxies.add(cglibProxyHandler);
        List<Object> beans = proxyBeanMap.computeIfAbsent(beanName, (k) -> new CopyOnWriteArrayList<>());
        beans.add(instance);
        return instance;
    }

    /**
     * 解析Bean对象,并且注入依赖
     * @param beanName beanId
     * @param configMap 配置文件Map
     * @return 注入依赖后的对象
     */
    private Object resolveBean(String beanName,ConfigMap configMap)
            throws BeanNotFoundException, BeanFieldInjectException, BeanUnexpectedException {
        // The name must be the full class name, because it is both the sourceMap key and the
        // argument to loadClass below.
        SourcePackage source = sourceMap.get(beanName);
        if(source == null){
            throw new BeanNotFoundException(beanName);
        }
        // The class is loaded through the loader tied to the registered source package, not
        // through the caller's loader.
        BeanClassLoader beanClassLoader = BeanClassLoader.getBeanClassLoader(source);
        // A bean that references itself, directly or through other beans, would be built again
        // for each reference without end.
        if(!resolvingBeans.add(beanName)){
            throw new BeanFieldInjectException("Bean循环引用！name:" + beanName, null);
        }
        try {
            Class<?> beanClazz = beanClassLoader.loadClass(beanName);
            // Class.newInstance needs an accessible no-argument constructor; a missing one
            // surfaces as InstantiationException and is wrapped below, while an exception thrown
            // inside the constructor propagates unwrapped.
            Object o = beanClazz.newInstance();
            // Injection runs while this name is still in resolvingBeans. For example, if A has a
            // TaiChiReference field of type B and B has one of type A, resolving A adds A,
            // injectReference builds B, and B's field tries to resolve A. add then returns false,
            // and the exception unwinds both.
            resolveDependence(o, configMap);
            return o;
        } catch (ClassNotFoundException e) {
            throw new BeanNotFoundException("bean的class文件未找到！可能是编译失败导致。name:" + beanName,e);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new BeanUnexpectedException(beanName, "bean实例化失败",e);
        } finally {
            // Removing the name in finally empties the set again even when construction fails, so
            // a bean that failed once is not later reported as circular.
            resolvingBeans.remove(beanName);
        }
    }

    /**
     * 注入依赖
     * @param bean 要注入依赖的对象
     * @param configMap 约定的config配置文件，可以null
     */
    private void resolveDependence(Object bean,ConfigMap configMap) throws BeanFieldInjectException {
        Class<?> clazz = bean.getClass();
        // getDeclaredFields covers only fields declared on the bean's own class, so annotated
        // fields inherited from a superclass are not injected; fields with neither annotation keep
        // whatever the constructor set.
        Field[] fields = clazz.getDeclaredFields();
        for(Field field : fields){
            if(checkField(field)){
                if(field.isAnnotationPresent(TaiChiField.class)){
                    injectField(bean,field,configMap);
                } else if(field.isAnnotationPresent(TaiChiReference.class)){
                    injectReference(bean,field);
                }
            }
        }
    }

    /**
     * 校验field的合法性（可根据需求增加自定义校验规则）
     * @param field 被检查的字段
     * @return 合法返回true
     */
    private boolean checkField(Field field) {
        // Having both annotations is the only rejected case; such a field is skipped without any
        // error.
        if(field.isAnnotationPresent(TaiChiReference.class) && field.isAnnotationPresent(TaiChiField.class)){
            return false;
        }
        return true;
    }

    /**
     * 注入属性
     * @param bean 要注入的对象
     * @param field 要注入的字段域
     * @param configMap 配置文件Map
     */
    private void injectField(Object bean, Field field, ConfigMap configMap) throws BeanFieldInjectException {
        TaiChiField annotation = field.getAnnotation(TaiChiField.class);
        // setAccessible lets private fields be written.
        field.setAccessible(true);
        String name = field.getName();
        // The lookup key is the Java field name, with the annotation's def() passed as the
        // default; with no config map, def() is used directly.
        String value = configMap == null ? annotation.def() : configMap.getString(name,annotation.def());
        Object injectVal = null;
        // Only String fields take the raw text; every other type is parsed as JSON into the field
        // type. For example, an Integer field with value "42" gets 42, and a List field with
        // "[1,2]" gets a two-element list.
        if(field.getType().equals(String.class)){
            injectVal = value;
        } else {
            try {    //注入属性为json的结构
                injectVal = JSON.parseObject(value,field.getType());
            } catch (JSONException e) {
                throw new BeanFieldInjectException(bean.getClass().getName(),field.getName(),field.getType().getName(),value,e);
            }
        }
        try {
            // Mismatches are reported with the class loader and class name of both the declared
            // type and the value's type, which tells apart a same-named class loaded by two
            // different loaders.
            field.set(bean,injectVal);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new BeanFieldInjectException(bean.getClass().getName(),field.getName(),field.getType().getClassLoader()+ "$" + field.getType().getName() ,injectVal == null ? null : injectVal.getClass().getClassLoader()+ "$" + injectVal.getClass().getName(),e);
        }
    }

    /**
     * 注入一个动态生成的Bean
     * @param bean 要注入的对象
     * @param field 要注入的字段域
     */
    private void injectReference(Object bean, Field field) throws BeanFieldInjectException {
        TaiChiReference annotation = field.getAnnotation(TaiChiReference.class);
        field.setAccessible(true);
        // The referenced bean is looked up by the field's declared type name, so the field must be
        // typed with the registered bean class itself. It is built as a cglib proxy with no
        // config, so its own TaiChiField values come from their def() defaults.
        String injectBeanName = field.getType().getName();
        Object cglibProxyBean = null;
        try {
            // This nested call re-enters the synchronized createCglibProxyBean on the same thread,
            // which Java monitors allow. The new proxy is recorded too, so it is refreshed when
            // its bean is re-registered.
            cglibProxyBean = createCglibProxyBean(injectBeanName, null);
        } catch (BeanCreateException e) {
            throw new BeanFieldInjectException("创建动态Bean失败！",e);
        }
        try {
            field.set(bean, cglibProxyBean);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new BeanFieldInjectException(bean.getClass().getName(),field.getName(),field.getType().getClassLoader().toString()+ "$" + field.getType().getName() ,cglibProxyBean.getClass().getClassLoader().toString()+ "$" + cglibProxyBean.getClass().getName(),e);
        }
    }

    /**
     * 判断当前上下文是否存在bean
     * @param beanName bean全类名
     * @return 存在返回true
     */
    public boolean isRegister(String beanName){
        // Not synchronized: it reads the concurrent map directly, so it works while another thread
        // holds the context lock.
        SourcePackage sourcePackage = sourceMap.get(beanName);
        if(sourcePackage == null){
            return false;
        }
        return true;
    }

    /**
     * 注册bean
     * @param source 要注册的Bean资源包
     * @return 首次注册成功返回true，重新注册返回false
     */
    public synchronized boolean registerBean(SourcePackage source) throws BeanRegisterException {
        boolean result;
        try {
            // First registration returns the compile result, so true means a new bean became
            // available. Re-registration returns false whether or not proxies exist; on a
            // successful compile it replaces the source and gives every recorded handler a freshly
            // resolved bean built from that handler's original config.
            if (isRegister(source.getMainClassName())) {
                // If this compile fails, sourceMap and the existing proxies are left as they were.
                result = SourceRepository.compileSource(source);
                if (result) {
                    sourceMap.put(source.getMainClassName(), source);
                    // The constructed loader is not kept here; resolveBean and getSchemaList
                    // obtain a loader later through BeanClassLoader.getBeanClassLoader.
                    new BeanClassLoader(source.getMainClassName(), source.getClassesPath());
                    List<RefreshableProxy> refreshableProxies = proxyBeanHandlerMap.get(source.getMainClassName());
                    if(refreshableProxies == null || refreshableProxies.size() == 0){
                        result = false;
                    } else {
                        for(RefreshableProxy proxy : refreshableProxies){
                            // Each handler gets its own new target: two proxies created with
                            // different configs receive two new instances, each injected with its
                            // own config. If resolving fails partway, handlers already refreshed
                            // keep their new targets and the error is wrapped below.
                            proxy.refresh(resolveBean(source.getMainClassName(),proxy.getOriginConfigMap()));
                        }
                        result = false;
                    }
                }
            } else {
                result = SourceRepository.compileSource(source);
                if (result) {
                    sourceMap.put(source.getMainClassName(), source);
                    new BeanClassLoader(source.getMainClassName(), source.getClassesPath());
                }
            }
            return result;
        }catch (Exception e){
            // A BeanCompileException is rethrown as the same object; any other exception,
            // including resolve failures during refresh, is wrapped in a new
            // BeanRegisterException.
            if(e instanceof BeanCompileException){
                throw (BeanRegisterException)e;
            } else {
                throw new BeanRegisterException("bean重新注册发生异常", e);
            }
        }
    }

    /**
     * 获取Bean的参数列表
     *
     * @param beanName bean全类名
     */
    public List<OperatorSchema> getSchemaList(String beanName) throws Exception {
        // Not synchronized and creates no instance; it only reads annotations from the loaded
        // class.
        List<OperatorSchema> schemas = new ArrayList<OperatorSchema>();
        //1.从sourceMap中找到 beanName对应的资源包
        SourcePackage source = sourceMap.get(beanName);
        if(source == null){
            throw new BeanNotFoundException(beanName);
        }
        //2. 获得class对象
        BeanClassLoader beanClassLoader = BeanClassLoader.getBeanClassLoader(source);
        try {
            Class<?> beanClazz = beanClassLoader.loadClass(beanName);
            //3.获得字段
            Field[] fields = beanClazz.getDeclaredFields();
            if(fields.length == 0){
                return schemas;
            }
            for (Field field : fields) {
                // Adds one schema per TaiChiField field, in getDeclaredFields order, which the JVM
                // does not guarantee. Each schema carries the annotation default, not any
                // configured value.
                TaiChiField filedAnn = field.getAnnotation(TaiChiField.class);
                if( null != filedAnn ){
                    //4.解析为OperatorSchema
                    OperatorSchema operatorSchema = new OperatorSchema()
                            .setName(field.getName())
                            .setLabel(filedAnn.label())
                            .setValue(filedAnn.def());
                    schemas.add(operatorSchema);
                }
            }
            return schemas;
        } catch (Exception e) {
            // Every failure inside the try, including ClassNotFoundException, becomes unchecked
            // here; the BeanNotFoundException above is thrown before the try and stays checked.
            throw new RuntimeException("unknow Exception, bean:"+beanName, e);
        }
    }


    public IBeanFactory getBeanFactory() {
        return beanFactory;
    }

    /**
     * These getters return the live maps, so callers see and can change the context's state
     * directly.
     */
    public Map<String, Class<?>> getProxyClassMap() {
        return proxyClassMap;
    }

    public Map<String, Constructor<?>> getProxyClassConstructMap() {
        return proxyClassConstructMap;
    }

    public Map<String, List<Object>> getProxyBeanMap() {
        return proxyBeanMap;
    }

    public Map<String, List<RefreshableProxy>> getProxyBeanHandlerMap() {
        return proxyBeanHandlerMap;
    }

    public Map<String, SourcePackage> getSourceMap() {
        return sourceMap;
    }
}
