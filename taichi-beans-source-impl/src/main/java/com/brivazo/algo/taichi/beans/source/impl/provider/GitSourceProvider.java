/*
 * Reads Java source text from a remote Git repository. The constructor splits the package location
 * into repository, commit and path prefix. getSource then maps a dotted class name to a file path
 * under that prefix, fetches it at that commit through the remote provider, and rewraps access
 * failures as SourceAccessException.
 */
package com.brivazo.algo.taichi.beans.source.impl.provider;

import com.brivazo.algo.taichi.beans.source.api.PackageInfo;
import com.brivazo.algo.taichi.beans.source.impl.ISourceProvider;
import com.brivazo.algo.taichi.beans.source.impl.exception.SourceAccessException;
import com.brivazo.algo.taichi.git.remote.api.FileAccessException;
import com.brivazo.algo.taichi.git.remote.api.GitRemoteProvider;

import org.apache.commons.lang3.StringUtils;

public class GitSourceProvider implements ISourceProvider {
    public static final String GIT_SUFFIX_PATH = ".java";

    private GitRemoteProvider gitRemoteProvider;

    private PackageInfo packageInfo;

    private String repoName;

    private String commitId;

    private String prefixPath = "src/main/java";

    public GitSourceProvider(PackageInfo packageInfo, GitRemoteProvider gitRemoteProvider) {
        this.packageInfo = packageInfo;
        this.gitRemoteProvider = gitRemoteProvider;
        parseLocation(packageInfo.getLocation());
    }

    // Location format: repoName@commitId[@prefixPath]
    private void parseLocation(String location) {
        // Only the first '@' ends the repository name, and the remainder is split again at its
        // first '@'. So "repo@abc@src/java/" yields repoName "repo", commitId "abc" and prefixPath
        // "src/java".
        int split = location.indexOf('@');
        // Without any '@', repoName and commitId stay null and prefixPath keeps "src/main/java".
        if (split == -1) {
            return;
        }
        repoName = location.substring(0, split);
        String commitAndPrefix = location.substring(split + 1);
        split = commitAndPrefix.indexOf('@');
        if (split != -1) {
            commitId = commitAndPrefix.substring(0, split);
            prefixPath = commitAndPrefix.substring(split + 1);
        } else {
            commitId = commitAndPrefix;
        }
        // Drops one trailing slash so the '/' that getFilePath adds does not produce "//".
        if (prefixPath.endsWith("/")) {
            prefixPath = prefixPath.substring(0, prefixPath.length() - 1);
        }
    }

    @Override
    public String getSource(String sourceName) throws SourceAccessException {
        try {
            return gitRemoteProvider.getFileContent(repoName, commitId, getFilePath(sourceName));
        } catch (FileAccessException e) {
            throw new SourceAccessException("", e);
        }
    }

    private String getFilePath(String clazzPath) {
        // With the default prefix, "a.b.Foo" becomes "src/main/java/a/b/Foo.java".
        String path = StringUtils.replaceChars(clazzPath, '.', '/');
        return prefixPath + "/" + path + GIT_SUFFIX_PATH;
    }
}
