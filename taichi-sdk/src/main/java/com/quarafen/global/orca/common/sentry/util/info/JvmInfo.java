package com.quarafen.global.orca.common.sentry.util.info;

import com.brivazo.algo.taichi.common.util.IpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmInfo {

    static final Logger log = LoggerFactory.getLogger(JvmInfo.class);


    public static String getHostAddress() {

        // Kept only when IpUtil throws.
        String ip = "127.0.0.1";

        try {
           ip = IpUtil.getLocalIp();

        } catch (Exception e) {
            log.error("getHostAddress is failed,reason:" + e.getMessage());
        }
        return ip;
    }

}
