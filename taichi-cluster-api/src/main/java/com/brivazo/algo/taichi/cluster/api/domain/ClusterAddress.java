package com.brivazo.algo.taichi.cluster.api.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ClusterAddress {

    private final String url;
    private final boolean readonly;


    /**
     * The constructor is private, so addresses are built only through these factories. This one
     * marks the address as writable.
     */
    public static ClusterAddress writableAddress(String url){
        ClusterAddress address = new ClusterAddress(url, false);
        return address;
    }

    public static ClusterAddress readonlyAddress(String url){
        ClusterAddress address = new ClusterAddress(url, true);
        return address;
    }

}
