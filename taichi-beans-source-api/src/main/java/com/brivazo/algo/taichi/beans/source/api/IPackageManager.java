package com.brivazo.algo.taichi.beans.source.api;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

import java.util.Map;

/**
 * Builds source packages from a PackageInfo, either on its own or with content passed in, and
 * lists cached package info.
 */
@TaiChiPluginSpi
public interface IPackageManager {
    /**
     * Sets the folder packages are built into, creating it when missing.
     *
     * @return false when the path is empty, is a file, or cannot be created
     */
    boolean setStorageLocation(String path);

    /**
     * Build bean with content
     *
     * @return source package
     */
    SourcePackage buildPackageWithContent(PackageInfo info, final Map<String, String> content) throws PackageException;

    /**
     * Build bean
     *
     * @return source package
     */
    SourcePackage buildPackage(PackageInfo packageInfo) throws PackageException;

    /**
     * This function will list all package info of cached Package.
     * @return map of package info
     */
    Map<String,PackageInfo> listAllPackageInfo();

}
