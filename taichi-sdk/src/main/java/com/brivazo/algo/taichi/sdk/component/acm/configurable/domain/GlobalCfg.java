/*
 * Global ACM settings: AcmInfo.parse checks the segment count against bucket, and the builder
 * stamps version onto each message.
 */
package com.brivazo.algo.taichi.sdk.component.acm.configurable.domain;

import java.io.Serializable;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * GlobalCfg
 *
 */
@Getter
@Setter
@Builder
@ToString
public class GlobalCfg implements Serializable{

    private int version;

    private int bucket;

    private Set<String> bidWhiteList;
}
