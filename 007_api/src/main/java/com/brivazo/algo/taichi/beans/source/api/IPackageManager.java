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
