/*
 * Tells the package manager where operator package sources live on disk, which dependency
 * qualifiers to use and the Git location format, taken from server properties.
 */
package com.brivazo.algo.taichi.server.config.spi;

import com.brivazo.algo.taichi.beans.source.api.PackageManagerConfigProvider;
import com.brivazo.algo.taichi.server.config.TaichiServerProperty;

import java.io.File;

public class PackageManagerConfig implements PackageManagerConfigProvider {

    /**
     * Copied once when this class initialises, so later reassignment of the property is not seen
     * here.
     */
    public static final String BASE_SOURCE_PATH = TaichiServerProperty.OPERATOR_PACKAGE_SOURCEPATH;

    @Override
    public String[] getDependencyQualifier() {
        // A new array is built each call, so a caller changing it affects no later result.
        return new String[] {"com.taichi.script", "com.brivazo.global.algo.taichi.scripts"};
    }

    @Override
    public String getRootPath() {
        File packageRootPath = new File(BASE_SOURCE_PATH);
        // A relative path is resolved against the process working directory.
        return packageRootPath.getAbsolutePath();
    }

    @Override
    public String getGitLocationFormat() {
        return TaichiServerProperty.OPERATOR_GIT_SOURCELOCFORMAT;
    }

}
