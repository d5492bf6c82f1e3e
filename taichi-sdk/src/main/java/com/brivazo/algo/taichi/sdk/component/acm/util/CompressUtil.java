package com.brivazo.algo.taichi.sdk.component.acm.util;

/**
 * Writes non-negative numbers in a radix of up to 62 with the digits 0-9, A-Z, a-z, and reads them
 * back. Up to radix 36 the letters are read in either case, so "2b" and "2B" are both 43 in radix
 * 16.
 */
public final class CompressUtil {

    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * The largest radix: one character holds 0 to 61.
     */
    public static final int MAX_ARY = DIGITS.length();

    /**
     * Twice the largest radix: a sequence number below it fits in one character plus one flag bit.
     */
    public static final int MAX_ARY_2 = MAX_ARY * 2;

    public static String compress(long number, int radix) {
        StringBuilder sb = new StringBuilder();
        do {
            sb.append(DIGITS.charAt((int) (number % radix)));
            number /= radix;
        } while (number > 0);
        return sb.reverse().toString();
    }

    /**
     * Throws NumberFormatException for a character that is not a digit of the radix.
     */
    public static long decompress(String text, int radix) {
        long number = 0;
        for (char c : text.toCharArray()) {
            int digit = DIGITS.indexOf(radix <= 36 ? Character.toUpperCase(c) : c);
            if (digit < 0 || digit >= radix) {
                throw new NumberFormatException("For input string: \"" + text + "\" under radix " + radix);
            }
            number = number * radix + digit;
        }
        return number;
    }

    private CompressUtil() {
    }
}
