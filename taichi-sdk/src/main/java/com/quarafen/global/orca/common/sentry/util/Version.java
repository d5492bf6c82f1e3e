/*
 * Holds the SDK version string returned by getVersion.
 */
package com.quarafen.global.orca.common.sentry.util;

public class Version {

    private static final String version = "2.2.1";

    public static String getVersion() {
        return version;
    }
}
