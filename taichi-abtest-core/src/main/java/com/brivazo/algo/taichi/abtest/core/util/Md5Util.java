package com.brivazo.algo.taichi.abtest.core.util;

import org.apache.commons.codec.digest.DigestUtils;

public class Md5Util {

    // Middle 16 hex characters of the 32-character MD5 digest
    public static String get16Md5String(String srcText) {
        // This keeps 64 of the 128 digest bits as lowercase hex.
        return DigestUtils.md5Hex(srcText).substring(8, 24);
    }

    public static String get32Md5String(String srcText) {
        return DigestUtils.md5Hex(srcText);
    }
}
