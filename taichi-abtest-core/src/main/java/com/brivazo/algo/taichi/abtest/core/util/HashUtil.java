/*
 * Builds an exact polynomial hash of a string's chars, returned as a BigInteger or cut down to a
 * long.
 */
package com.brivazo.algo.taichi.abtest.core.util;

import java.math.BigInteger;

public class HashUtil {
    public static long hashCode(String s) {
        // longValue keeps only the low 64 bits, so long strings can give a negative result.
        return getHashCode(s).longValue();
    }

    // Polynomial hash (seed 7, multiplier 31) computed without overflow, returned as a non-negative value
    public static BigInteger getHashCode(String value) {
        BigInteger bi = BigInteger.valueOf(7);
        // Empty input returns the seed 7; "a" gives 7*31+97 = 314.
        if (value.length() > 0) {
            char[] val = value.toCharArray();
            for (int i = 0; i < val.length; i++) {
                bi = bi.multiply(BigInteger.valueOf(31)).add(BigInteger.valueOf(val[i]));
            }
        }
        return bi.abs();
    }
}
