/*
 * Contract, marked as a TaiChi plugin SPI, for building user objects from a ConfigurableBean.
 * Construction can be narrowed by an interface array, a ClassLoader, or both. The contract also
 * covers registering a SourcePackage, per-Class event listeners, aliases and operator schema
 * lookup.
 */
package com.brivazo.algo.taichi.beans.api;

import com.brivazo.algo.taichi.beans.api.schema.OperatorSchema;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

import java.util.List;

/**
 * 用于创建和注册用户对象。
 */
@TaiChiPluginSpi
public interface IBeanFactory {

    /**
     * Listeners are registered per Class.
     */
    void addListener(Class<?> clazz, IBeanEventListener listener);

    /**
     * Maps a short alias to a full class name, so a ConfigurableBean or getSchemaList call can use
     * either form.
     */
    void addAlias(String alias, String fullClassName);

    <T> T getInstance(ConfigurableBean classNameConfig) throws BeanCreateException;

    <T> T getInstance(ConfigurableBean classNameConfig, ClassLoader preferClassLoader) throws BeanCreateException;

    <T> T getInstance(ConfigurableBean classNameConfig, Class<?>[] interfaces) throws BeanCreateException;

    <T> T getInstance(ConfigurableBean classNameConfig, Class<?>[] interfaces, ClassLoader cl) throws BeanCreateException;

    /**
     * Registration reports a boolean result and can also fail with BeanCreateException.
     */
    boolean registerBean(SourcePackage sourcePackage) throws BeanCreateException;

    /**
     * Lists operator schemas for the given alias or full class name.
     */
    List<OperatorSchema> getSchemaList(String alias) throws Exception;
}
