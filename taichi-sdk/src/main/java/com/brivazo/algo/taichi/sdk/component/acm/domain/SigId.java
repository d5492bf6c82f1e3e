package com.brivazo.algo.taichi.sdk.component.acm.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * What a sign id reads back to: the host's last IP and MAC parts, the creation time and the
 * sequence number.
 */
@Setter
public class SigId {

    private final String sigId;

    @Getter
    private String ip;

    private String mac;

    @Getter
    private long time;

    private String date;

    @Getter
    private long msgId;

    public SigId(String sigId) {
        this.sigId = sigId;
    }
}
