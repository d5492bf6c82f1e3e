/*
 * Plugin extension point for fetching a file's text from a named repository at a given ref.
 */
package com.brivazo.algo.taichi.git.remote.api;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

/**
 * @Description: Need Impl And Inject
 */
@TaiChiPluginSpi
public interface GitRemoteProvider {
    /**
     * Callers must handle or declare the checked FileAccessException.
     */
    public String getFileContent(String repoName, String ref, String filePath) throws FileAccessException;
}
