/*
 * Plugin extension point supplying the private repository URL and its access token.
 */
package com.brivazo.algo.taichi.git.remote.api;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

@TaiChiPluginSpi
public interface GitRemoteProviderConfig {
    String getPrivateRepoUrl();

    String getPrivateToken();
}
