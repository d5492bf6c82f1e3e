package com.brivazo.algo.taichi.plugins.api;

/**
 * The factory itself is marked as a plugin interface.
 */
@TaiChiPluginSpi
public interface IPluginFactory {

    /**
     * Get a plugin by specified type(class).
     *
     * @param type Plugin class object
     * @param <T>  Plugin class
     * @return A plugin instance
     */
    <T> T getPlugin(Class<T> type);

    /**
     * Get a new non-singleton object by specified type(class).
     *
     * @param type Plugin class object
     * @param <T>  Plugin class
     * @return An instance
     */
    default <T> T getNonSingletonPlugin(Class<T> type) {
        // Factories that cannot build fresh instances keep this default, so callers must expect
        // UnsupportedOperationException here.
        throw new UnsupportedOperationException();
    }

    /**
     * Get a plugin by specified type(class) and name.
     *
     * @param type Plugin class object
     * @param name Plugin name
     * @param <T>  Plugin class
     * @return A plugin instance
     */
    default <T> T getPlugin(Class<T> type, String name) {
        // Named lookup is optional; without an override this throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
