/*
 * Interface without the plugin annotation, so the loader refuses it.
 */
package com.brivazo.algo.taichi.plugins.impl.demo;

public interface NotAPlugin {
}
