/*
 * Wraps one tree client, obtained from ZooKeeperManager when the instance is built, behind a
 * lazily created process-wide instance. Its methods write, check, delete and list children by
 * path, each passing straight to that client.
 */
package com.brivazo.algo.taichi.abtest.core.store;

import com.brivazo.algo.taichi.zookeeper.ZooKeeperManager;
import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperTreeClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkStoreUtil {

    private static final Logger log = LoggerFactory.getLogger(ZkStoreUtil.class);

    /**
     * The lock ensures that concurrent first calls construct only one instance, and so initialize
     * only one tree client.
     */
    public synchronized static ZkStoreUtil getZkStoreUtil() {
        if (null == zkStoreService) {
            zkStoreService = new ZkStoreUtil();
        }
        return zkStoreService;
    }

    private ZooKeeperTreeClient treeClient = ZooKeeperManager.initTreeClient();

    private static volatile ZkStoreUtil zkStoreService;

    public ZooKeeperTreeClient getZooKeeperTreeClient() {
        return treeClient;
    }


    /**
     * data 写入到 node 路径里
     */
    public void write(String path, String content) {
        treeClient.setData(path, content);
    }

    public boolean exists(String path) {
        return treeClient.checkExists(path);
    }

    public void delete(String path) {
        treeClient.delete(path);
    }

    public List<String> listChildren(String path) {
        return treeClient.getChildrenPath(path);
    }

}
