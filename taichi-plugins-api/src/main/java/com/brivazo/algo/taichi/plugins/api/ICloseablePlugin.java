package com.brivazo.algo.taichi.plugins.api;

/**
 * Plugin instances can implement this interface if necessary.
 */
public interface ICloseablePlugin {

    /**
     * Close the plugin instance
     *
     * @throws Exception something be wrong during closing.
     */
    void close() throws Exception;
}
