/*
 * Holds the process-wide ACM configuration: init builds and loads an AcmConfiguration once, and
 * getAcmCfg passes its GroupCfg to AcmInfo for parsing and building. Until init has stored the
 * configuration, getAcmCfg throws AcmException, so init must run before any message is parsed or
 * built.
 */
package com.brivazo.algo.taichi.sdk.component.acm.domain;

import com.brivazo.algo.taichi.sdk.component.acm.configurable.AcmConfiguration;
import com.brivazo.algo.taichi.sdk.component.acm.configurable.domain.GroupCfg;
import com.brivazo.algo.taichi.sdk.component.acm.util.AcmUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

/**
 * 单例类
 *
 */
@Slf4j
public final class AcmSdk {

    private static final AtomicBoolean isInit = new AtomicBoolean(false);

    private static final AtomicReference<AcmConfiguration> cfgReference = new AtomicReference<>(null);

    public static void init(String sysId, String sd, boolean ignoreDuplicatedInit) {
        // The flag flips before loading starts, so only the first caller of any overload builds
        // the configuration; later callers either return quietly or get AcmException, depending on
        // ignoreDuplicatedInit.
        if (!isInit.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
            if (ignoreDuplicatedInit) {
                return;
            } else {
                log.error("AcmSdk can not be initialized twice, second time sysIdentify is {}", Objects.toString(sysId));
                throw new AcmException("AcmSdk can not be initialized twice");
            }
        }

        AcmConfiguration acmConfiguration = new AcmConfiguration(sysId).loadCfg(sd);
        cfgReference.compareAndSet(null, acmConfiguration);
    }

    public static void init(String sysId, String sd) {
        init(sysId, sd, false);
    }

    public static void init(String sd) {
        // A null sysId replaces the "orca" default in AcmConfiguration and appears as "null" in
        // its log lines.
        init(null, sd);
    }

    public static String newSign() {
        return AcmUtil.getSigId();
    }

    public static String newGroupId() {
        return AcmUtil.getGroupId();
    }

    public static GroupCfg getAcmCfg() {
        if(cfgReference.get() == null) {
            throw new AcmException("Acm not initialize");
        }
        return cfgReference.get().getCfgs();
    }

    private AcmSdk() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


}
