/*
 * Stores published content in ZooKeeper through two children clients, one for the pre subtree and
 * one for everything else. Each operation picks its client by checking whether the path starts
 * with the pre root. Callers therefore only build paths with the matching URI builder and never
 * choose a client themselves. A single shared instance is handed out by the synchronized factory.
 */
package com.brivazo.algo.taichi.publish.store;

import com.brivazo.algo.taichi.zookeeper.ZooKeeperManager;
import com.brivazo.algo.taichi.zookeeper.client.ZooKeeperChildrenClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkPubStore implements PubStore {

    private static final Logger log = LoggerFactory.getLogger(ZkPubStore.class);

    /**
     * pubStore单例模式
     */
    public synchronized static ZkPubStore getZkPubStore() {
        if (null == pubStore) {
            pubStore = new ZkPubStore();
        }
        return pubStore;
    }
    
    private ZkPathBuilder uriBuilder = new ZkPathBuilder(true);
    
    private ZkPathBuilder preUriBuilder = new ZkPathBuilder(false);

    private ZooKeeperChildrenClient childrenClient = ZooKeeperManager.initChildrenClient();

    /**
     * Made by the same factory call as the online client; the routing below sends only pre paths
     * here.
     */
    private ZooKeeperChildrenClient preChildrenClient = ZooKeeperManager.initChildrenClient();

    private static volatile ZkPubStore pubStore;

    @Override
    public URIBuilder getPreEnvBuilder() {
        return this.preUriBuilder;
    }
    
    @Override
    public URIBuilder getURIBuilder() {
        return this.uriBuilder;
    }

    @Override
    public void copy(String src, String des) throws Exception {
        // Reads and writes by path, so source and destination may lie in different environments,
        // for example copying a pre path to an online path.
        this.write(des, this.read(src));
    }

    @Override
    public List<String> list(String path) throws Exception {
        ZooKeeperChildrenClient client = childrenClient;
        if (preUriBuilder.isPre(path)) {
            client = this.preChildrenClient;
        }
        // A missing path yields an empty list rather than an error.
        if (client.checkExists(path)) {
            return client.getChildrenPath(path);
        }
        return new ArrayList<>();
    }

    @Override
    public void write(String path, String content) throws Exception {
        if (preUriBuilder.isPre(path)) {
            this.preChildrenClient.setData(path, content);
        } else {
            this.childrenClient.setData(path, content);
        }
    }

    @Override
    public String read(String path) throws Exception {
        if (preUriBuilder.isPre(path)) {
            return this.preChildrenClient.getDataString(path);
        } else {
            return this.childrenClient.getDataString(path);
        }
    }

    @Override
    public boolean exists(String path) throws Exception {
        if (preUriBuilder.isPre(path)) {
            return this.preChildrenClient.checkExists(path);
        } else {
            return this.childrenClient.checkExists(path);
        }
    }

    @Override
    public void delete(String path) throws Exception {
        if (preUriBuilder.isPre(path)) {
            this.preChildrenClient.delete(path);
        } else {
            this.childrenClient.delete(path);
        }
    }

    @Override
    public void destroy() {
    }
}
