/*
 * Group-level ACM settings returned by AcmSdk.getAcmCfg; AcmInfo reads bucket and version from the
 * wrapped GlobalCfg through getGlobal.
 */
package com.brivazo.algo.taichi.sdk.component.acm.configurable.domain;

import java.io.Serializable;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * AcmGroup configs
 *
 */
@Builder
@Getter
@Setter
@ToString
public class GroupCfg implements Serializable{

    // gorup的外露downgrade
    private Map<String, Object> extwhitelist;

    // group sd
    private String sd;

    private GlobalCfg global;

}
