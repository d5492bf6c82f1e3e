/*
 * Builds the ACM configuration that AcmSdk holds: loadCfg runs at most once, first setting a fixed
 * global part (version 3, bucket 7, a two-entry bid whitelist) and then replacing the group config
 * with one that carries that global, an extension map parsed from a fixed JSON literal, and the
 * caller's sd. getCfgs hands nothing out until loadCfg has finished.
 */
package com.brivazo.algo.taichi.sdk.component.acm.configurable;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import com.brivazo.algo.taichi.sdk.component.acm.configurable.domain.GlobalCfg;
import com.brivazo.algo.taichi.sdk.component.acm.configurable.domain.GroupCfg;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmException;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * AcmConfiguration
 *
 */
@Slf4j
public class AcmConfiguration {

    private static final String ACM_GLOABLE_MTB_KEY = "acmsys_global";

    private static final String ACM_GROUP_MTB_KEY = "acmsys_g_";

    private String sysId = "orca";

    /**
     * Volatile, like acmCfgs, so the unsynchronized getCfgs sees the flag and the config reference
     * that loadCfg wrote.
     */
    private volatile boolean isLoaded = false;


    private volatile GroupCfg acmCfgs = GroupCfg.builder().build();

    public AcmConfiguration(String sysId) {
        this.sysId = sysId;
    }

    public synchronized AcmConfiguration loadCfg(String sd) {

        if (isLoaded) {
            log.warn("Acm Configuration has been loaded {}", sysId);
            return this;
        }

        // Order matters: updateGroupCfgs copies the global from the current acmCfgs, so calling it
        // first would leave the new group with a null global.
        updateGlobalCfgs();
        updateGroupCfgs(sd);

        isLoaded = true;
        log.info("init AcmSdk {} complete !!", Objects.toString(sysId));
        return this;
    }

    private synchronized void updateGlobalCfgs() {
        GlobalCfg global = GlobalCfg.builder()
                .version(3)
                .bucket(7)
                .bidWhiteList(Sets.newHashSet("orca", "taichi"))
                .build();

        log.info("Update Acm Golbal configs {}", global);

        acmCfgs.setGlobal(global);
    }

    private synchronized void updateGroupCfgs(String sd) {
        acmCfgs = GroupCfg.builder()
                .global(acmCfgs.getGlobal())
                .extwhitelist(JSON.parseObject("{\"il\":\"20\",\"isr\":\"20\"}"))
                .sd(sd)
                .build();
    }

    public GroupCfg getCfgs() {
        if(isLoaded) {
            return acmCfgs;
        }
        throw new AcmException("Acm configuration has not finished");
    }

}
