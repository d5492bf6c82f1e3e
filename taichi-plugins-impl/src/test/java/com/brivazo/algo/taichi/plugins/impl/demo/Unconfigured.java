package com.brivazo.algo.taichi.plugins.impl.demo;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

/** No file under META-INF/taichi names this interface. */
@TaiChiPluginSpi
public interface Unconfigured {
}
