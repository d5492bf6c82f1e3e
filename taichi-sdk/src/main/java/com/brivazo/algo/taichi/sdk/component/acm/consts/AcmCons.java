package com.brivazo.algo.taichi.sdk.component.acm.consts;

/**
 * AcmCons
 *
 */
public class AcmCons {

    /**
     * acm消息中segment分隔符
     */
    public static final String ACM_SEGMENT_SEPARATOR = ".";

    /**
     * acm meta 分隔符
     */
    public static final String ACM_META_SEPARATOR = "-";

    /**
     * site与ctype分隔符
     */
    public static final String ACM_SITE_CTYPE_C_SEPRATOR = "_";

    /**
     * kv 分隔符
     */
    public static final String ACM_EXT_K_V_SEPARATOR = "_";

    /**
     * acm消息正则
     */
    private static final String ACM_REGEX = "\\d\\.[\\w-\\.]++";
}
