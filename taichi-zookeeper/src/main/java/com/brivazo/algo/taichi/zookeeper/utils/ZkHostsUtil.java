/*
 * Finds the ZooKeeper connection string in the environment or in JVM system properties, and can
 * normalise a host list by sorting it.
 */
package com.brivazo.algo.taichi.zookeeper.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkHostsUtil {

    private static final Logger log = LoggerFactory.getLogger(ZkHostsUtil.class);

    /**
     * Checks in this order: env TAICHI_ZK_HOSTS, property TAICHI_ZK_HOSTS, env ZK_HOSTS, property
     * ZK_HOSTS. The first non-empty value wins, and if none is found it throws.
     */
    public static String getHosts() {
        String hosts = System.getenv("TAICHI_ZK_HOSTS");
        if (StringUtils.isEmpty(hosts)) {
            hosts = System.getProperty("TAICHI_ZK_HOSTS");
        }
        if (StringUtils.isEmpty(hosts)) {
            hosts = System.getenv("ZK_HOSTS");
        }
        if (StringUtils.isEmpty(hosts)) {
            hosts = System.getProperty("ZK_HOSTS");
        }
        log.info("zk hosts: {}", hosts);
        if (StringUtils.isEmpty(hosts))
            throw new RuntimeException("unknow zkhost");
        return hosts;
    }

    public static String sortHosts(String hosts) {
        // Any comma, semicolon or space separates entries, and runs of separators give no empty
        // entries, so "b:2; a:1" becomes "a:1,b:2". Null or blank input comes back unchanged. The
        // sort is by string, so "h10" comes before "h9".
        String[] hostArr = StringUtils.split(hosts, ",; ");
        if (null == hostArr || 0 == hostArr.length)
            return hosts;
        List<String> sortedHosts = Arrays.asList(hostArr);
        Collections.sort(sortedHosts);
        return StringUtils.join(sortedHosts, ',');
    }
}
