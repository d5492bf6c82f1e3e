/*
 * Immutable pair of a cluster URL and a read-only flag. The all-args constructor is private, so
 * instances can only be made through the two factories: one writable, one read-only.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ClusterAddress {

    private final String url;
    private final boolean readonly;


    public static ClusterAddress writableAddress(String url){
        return new ClusterAddress(url, false);
    }

    public static ClusterAddress readonlyAddress(String url){
        return new ClusterAddress(url, true);
    }

}
