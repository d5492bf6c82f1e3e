/*
 * Exposes the operator Git repository URL and access token, both read straight from the server
 * properties on each call.
 */
package com.brivazo.algo.taichi.server.config.spi;

import com.brivazo.algo.taichi.git.remote.api.GitRemoteProviderConfig;
import com.brivazo.algo.taichi.server.config.TaichiServerProperty;

public class GitRemoteConfig implements GitRemoteProviderConfig {

    @Override
    public String getPrivateRepoUrl() {
        return TaichiServerProperty.OPERATOR_GIT_REPO_URL;
    }

    @Override
    public String getPrivateToken() {
        return TaichiServerProperty.OPERATOR_GIT_TOKEN;
    }

}
