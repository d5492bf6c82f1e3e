/*
 * Holds process-wide environment flags, filled once by the static block when the class loads. init
 * marks this host as the model-serving master when the configured master host equals the local IP.
 * initByProperty reads the active environment from a JVM system property and records one GPU for
 * online_gpu. canPredict and getGpuCount only read those public static fields, so any later write
 * to them changes what they return.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.brivazo.algo.taichi.common.util.IpUtil;
import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.sdk.config.IConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvUtil {
    private static final Logger log = LoggerFactory.getLogger(EnvUtil.class);


    /**
     * Only ever set to true here; it stays false when the configured host differs from the local
     * IP.
     */
    public static boolean IS_MODEL_SERVING_MASTER = false;

    //当前环境在online_gpu还是online
    public static String activeEnv;

    //当前环境中可用的GPU资源数量
    public static int currentGpuCount = 0;


    static {
        init();
        initByProperty();
    }

    public static void init() {
        IConfiguration systemConfig = ConfigManager.getSystemConfiguration();
        String targetModelServingMasterHost = "";
        // Lookup errors are swallowed, and the default empty string is then compared instead.
        try {
            targetModelServingMasterHost = systemConfig.getString("models.serving.master.host");
        } catch (Exception ignored) {}
        if (targetModelServingMasterHost.equals(IpUtil.getLocalIp())) {
            IS_MODEL_SERVING_MASTER = true;
        }
    }

    public static void initByProperty() {
        try {
            activeEnv = System.getProperty("current.active.env");
        } catch (Exception ignored) {

        }
        // A missing or empty property is recorded as "unknow", so activeEnv is not null once
        // initByProperty has run.
        if (StringUtils.isEmpty(activeEnv)) {
            activeEnv = "unknow";
        }

        // Any environment other than exactly "online_gpu" leaves currentGpuCount at 0.
        if ("online_gpu".equals(activeEnv)) {
            currentGpuCount = 1;
        }

        log.info("activeEnv: {}, currentGpuCount: {}", activeEnv, currentGpuCount);
    }

    /**
     * Prediction is allowed only on the host recognised as the model-serving master.
     */
    public static boolean canPredict() {
        return IS_MODEL_SERVING_MASTER;
    }

    public static int getGpuCount() {
        return currentGpuCount;
    }
}
