package com.brivazo.algo.taichi.beans.source.impl;

import com.brivazo.algo.taichi.beans.source.api.PackageManagerConfigProvider;

/**
 * The package manager's settings in tests: set before the plugin is first loaded.
 */
public class TestPackageManagerConfig implements PackageManagerConfigProvider {

    static String rootPath;

    @Override
    public String getRootPath() {
        return rootPath;
    }

    @Override
    public String[] getDependencyQualifier() {
        return new String[]{"com.taichi.script"};
    }

    @Override
    public String getGitLocationFormat() {
        return "algo/operators@%s@src/main/java";
    }
}
