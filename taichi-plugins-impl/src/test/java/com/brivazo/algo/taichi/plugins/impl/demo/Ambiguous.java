package com.brivazo.algo.taichi.plugins.impl.demo;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

/** Configured with two named implementations and no default. */
@TaiChiPluginSpi
public interface Ambiguous {
}
