/*
 * Plugin interface looked up by default, by name and as fresh instances.
 */
package com.brivazo.algo.taichi.plugins.impl.demo;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

@TaiChiPluginSpi
public interface Greeter {
    String greet(String who);
}
