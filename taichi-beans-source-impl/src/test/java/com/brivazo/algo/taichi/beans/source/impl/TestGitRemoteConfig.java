package com.brivazo.algo.taichi.beans.source.impl;

import com.brivazo.algo.taichi.git.remote.api.GitRemoteProviderConfig;

/**
 * The GitLab settings in tests: set before the plugin is first loaded.
 */
public class TestGitRemoteConfig implements GitRemoteProviderConfig {

    static String repoUrl;
    static String token;

    @Override
    public String getPrivateRepoUrl() {
        return repoUrl;
    }

    @Override
    public String getPrivateToken() {
        return token;
    }
}
