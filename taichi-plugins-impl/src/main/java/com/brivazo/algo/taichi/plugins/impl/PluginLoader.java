/*
 * Typed entry point for obtaining plugins: getPluginLoader accepts only interfaces annotated
 * @TaiChiPluginSpi, excluding IPluginFactory itself, and each loader forwards lookups for its type
 * to the shared LocalSpiPluginFactory singleton. pluginClassLoader supplies the class loader the
 * factory uses both to find config files and to load implementation classes.
 */
package com.brivazo.algo.taichi.plugins.impl;

import com.brivazo.algo.taichi.plugins.api.IPluginFactory;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

public class PluginLoader<T> {

    private static final Class<?> pluginFactoryClass = IPluginFactory.class;

    private static IPluginFactory pluginFactory() {
        return LocalSpiPluginFactory.getInstance();
    }

    private final Class<T> type;

    private PluginLoader(Class<T> type) {
        this.type = type;
    }

    /**
     * A null type returns null, while every other failed check throws.
     */
    public static <T> PluginLoader<T> getPluginLoader(Class<T> type) {
        if (type == null) {
            return null;
        }

        if (!type.isInterface()) {
            throw new IllegalArgumentException(String.format("type [%s] is not a interface!", type));
        }
        if (isPluginFactoryClass(type)) {
            throw new UnsupportedOperationException(String.format("type [%s] is not support!", type));
        }
        if (!type.isAnnotationPresent(TaiChiPluginSpi.class)) {
            throw new UnsupportedOperationException(String.format("type [%s] is not annotated with '@TaiChiPlugin'", type));
        }

        return new PluginLoader<T>(type);
    }

    public static ClassLoader pluginClassLoader() {
        return PluginLoader.class.getClassLoader();
    }

    private static <T> boolean isPluginFactoryClass(Class<T> type) {
        return type == pluginFactoryClass;
    }

    public T getPlugin() {
        return pluginFactory().getPlugin(type);
    }

    public T getPlugin(String name) {
        return pluginFactory().getPlugin(type, name);
    }

    /**
     * Each call yields a new instance that is never cached.
     */
    public T getNonSingletonPlugin() {
        return pluginFactory().getNonSingletonPlugin(type);
    }
}
