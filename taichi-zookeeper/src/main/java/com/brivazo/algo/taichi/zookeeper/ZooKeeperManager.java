/*
 * Builds tree, children and node client wrappers on a ZooKeeper connection taken from
 * CuratorManager, which shares one started CuratorFramework per sorted host string and namespace.
 * Each factory method gets that framework, logs a warning and returns null when none can be had,
 * and otherwise wraps it in a new client. The wrappers share the connection but not their listener
 * caches. Each call builds a new client with its own per-path cache map, so a caller should keep
 * one client and add and remove all its listeners through it.
 */
package com.brivazo.algo.taichi.zookeeper;

import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperChildrenClient;
import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperNodeClient;
import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperTreeClient;
import com.brivazo.algo.taichi.zookeeper.utils.ZkHostsUtil;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZooKeeperManager {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperManager.class);

    /**
     * Null comes back when the sorted hosts are empty or the wait for a connection is interrupted.
     * A framework that did not connect within the 20-second wait is still cached and returned.
     */
    public static ZooKeeperTreeClient initTreeClient(String hosts, String namespace) {

        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts, namespace);

        if (null == curatorFramework) {
            // The log shows the hosts as passed in, not the sorted form used in the cache key.
            log.warn("init/get ZooKeeper TreeClient failed, hosts#{}, namespace#{}", hosts, namespace);
            return null;
        }

        return new ZooKeeperTreeClient(curatorFramework);
    }

    public static ZooKeeperTreeClient initTreeClient(String hosts) {

        // Passes a null namespace, so the cache key ends in "#null" and this framework is separate
        // from any built with a namespace for the same hosts.
        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper TreeClient failed, hosts#{}", hosts);
            return null;
        }

        return new ZooKeeperTreeClient(curatorFramework);
    }

    public static ZooKeeperTreeClient initTreeClient() {

        // The hosts come from ZkHostsUtil.getHosts(). If they sort to an empty string,
        // CuratorManager returns null and so does this method.
        String hosts = ZkHostsUtil.getHosts();
        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper TreeClient failed, hosts(auto)#{}", hosts);
            return null;
        }

        return new ZooKeeperTreeClient(curatorFramework);
    }

    public static ZooKeeperChildrenClient initChildrenClient(String hosts, String namespace) {

        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts, namespace);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper ChildrenClient failed, hosts#{}, namespace#{}", hosts, namespace);
            return null;
        }

        // Each call returns a fresh ZooKeeperChildrenClient, so a listener added through one
        // instance is not found by removeChildrenListener on another.
        return new ZooKeeperChildrenClient(curatorFramework);
    }

    public static ZooKeeperChildrenClient initChildrenClient(String hosts) {

        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper ChildrenClient failed, hosts#{}", hosts);
            return null;
        }

        return new ZooKeeperChildrenClient(curatorFramework);
    }

    public static ZooKeeperChildrenClient initChildrenClient() {

        String hosts = ZkHostsUtil.getHosts();
        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper ChildrenClient failed, hosts(auto)#{}", hosts);
            return null;
        }

        return new ZooKeeperChildrenClient(curatorFramework);
    }

    public static ZooKeeperNodeClient initNodeClient(String hosts, String namespace) {

        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts, namespace);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper NodeClient failed, hosts#{}, namespace#{}", hosts, namespace);
            return null;
        }

        // Same flow as initTreeClient(hosts, namespace), yielding a node client whose NodeCache
        // map starts empty.
        return new ZooKeeperNodeClient(curatorFramework);
    }

    public static ZooKeeperNodeClient initNodeClient(String hosts) {

        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper NodeClient failed, hosts#{}", hosts);
            return null;
        }

        return new ZooKeeperNodeClient(curatorFramework);
    }

    public static ZooKeeperNodeClient initNodeClient() {

        String hosts = ZkHostsUtil.getHosts();
        CuratorFramework curatorFramework = CuratorManager.initCuratorFramework(hosts);

        if (null == curatorFramework) {
            log.warn("init/get ZooKeeper NodeClient failed, hosts(auto)#{}", hosts);
            return null;
        }

        return new ZooKeeperNodeClient(curatorFramework);
    }

}
