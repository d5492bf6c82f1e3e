/*
 * Supplies package-manager settings as a plugin SPI: implementers must give the dependency
 * qualifiers, while the root path under the JVM temp directory, the reference annotation name and
 * the git location format have defaults.
 */
package com.brivazo.algo.taichi.beans.source.api;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

@TaiChiPluginSpi
public interface PackageManagerConfigProvider {

    default String getRootPath(){
        return System.getProperty("java.io.tmpdir") + "/taichi-beans";
    }

    String[] getDependencyQualifier();

    default String getOuterDepAnnotation() {
        return "TaiChiReference";
    }

    default String getGitLocationFormat() {
        return "quarafen_algo/quarafen_taichi@%s@scripts/src/main/java";
    }

}
