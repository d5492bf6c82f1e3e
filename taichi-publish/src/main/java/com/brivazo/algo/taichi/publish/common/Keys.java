/*
 * Joins key parts with "@" and splits them back, so parts must not contain "@" to round-trip.
 */
package com.brivazo.algo.taichi.publish.common;

public class Keys {

    private static final String DELIM = "@";

    public static String marshal(String[] keys) {
        return String.join(DELIM, keys);
    }

    public static String[] unmarshal(String key) {
        return key.split(DELIM);
    }
}
