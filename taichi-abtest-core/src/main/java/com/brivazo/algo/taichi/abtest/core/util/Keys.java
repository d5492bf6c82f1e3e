/*
 * Joins key parts with "@" and splits them back; a part that itself contains "@" comes back as
 * several parts.
 */
package com.brivazo.algo.taichi.abtest.core.util;

public class Keys {
    private final static String DELIM = "@";

    public static String marshal(String[] keys) {
        return String.join(DELIM, keys);
    }

    public static String[] unmarshal(String key) {
        return key.split(DELIM);
    }
}
