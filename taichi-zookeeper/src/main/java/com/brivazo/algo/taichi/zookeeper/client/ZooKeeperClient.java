/*
 * Wraps a CuratorFramework with ZooKeeper node operations that do not throw. Each one catches the
 * exception, logs its root cause and returns false or null. Paths are resolved by the framework,
 * so a namespace it was built with prefixes every path. Subclasses start their watch caches on the
 * same framework field.
 */
package com.brivazo.algo.taichi.zookeeper.client;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZooKeeperClient {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperClient.class);

    /**
     * Package-private so that the subclasses in this package can build caches on the same
     * connection.
     */
    CuratorFramework client;

    ZooKeeperClient(CuratorFramework curatorFramework) {
        this.client = curatorFramework;
    }

    public boolean checkExists(String path) {
        try {
            Stat stat = client.checkExists().forPath(path);
            // False means either that the node is missing or that the check failed, and callers
            // cannot tell which.
            return null != stat;
        } catch (Exception e) {
            log.error("check path#{} with exception", path, ExceptionUtils.getRootCause(e));
            return false;
        }
    }

    /**
     * 创建节点
     *
     * @param path     路径
     * @param ephemeral true,创建有消亡性节点,一旦断开连接则消失
     * @return 是否创建成功
     */
    public boolean create(String path, boolean ephemeral) {
        return create(path, null, ephemeral);
    }

    public boolean create(String path, byte[] data, boolean ephemeral) {
        try {
            if (ephemeral) {
                // Missing parents are created as persistent nodes. Only the last node is
                // ephemeral, and it goes away when this session ends.
                client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, data);
            } else {
                // Missing parents are made as container nodes, which the server may remove once
                // they have no children.
                client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path, data);
            }
            return true;
        } catch (Exception e) {
            log.error("create path#{} with exception", path, ExceptionUtils.getRootCause(e));
            return false;
        }
    }

    public boolean create(String path) {
        return create(path, false);
    }

    public boolean delete(String path) {
        try {
            // Returns false if the node is missing or still has children.
            client.delete().forPath(path);
            return true;
        } catch (Exception e) {
            log.error("delete path#{} with exception", path, ExceptionUtils.getRootCause(e));
            return false;
        }
    }

    public byte[] getDataBytes(String path) {
        try {
            return client.getData().forPath(path);
        } catch (Exception e) {
            log.error("get path#{} data with exception", path, ExceptionUtils.getRootCause(e));
            return null;
        }
    }

    public String getDataString(String path) {
        byte[] dataBytes = getDataBytes(path);
        if (null == dataBytes) {
            return null;
        }
        // Decodes with the platform default charset, the same one the String setData overloads use
        // to encode.
        return new String(dataBytes);
    }

    public boolean setData(String path, byte[] data, boolean ephemeral) {
        try {
            // A missing node is created with its data in one step, so that a watcher never sees it
            // without its data. If another client creates the node between the check and here,
            // setData still succeeds.
            if (!checkExists(path) && create(path, data, ephemeral)) {
                return true;
            }
            // Reached when the node already existed or create failed. The ephemeral flag applies
            // only in the create branch, so an existing node keeps its mode.
            client.setData().forPath(path, data);
            return true;
        } catch (Exception e) {
            int byteSize = null == data ? 0 : data.length;
            log.error("set path#{} data.bytes.size#{} ephemeral#{} with exception", path, byteSize, ephemeral, ExceptionUtils.getRootCause(e));
            return false;
        }
    }

    public boolean setData(String path, byte[] data) {
        return setData(path, data, false);
    }

    public boolean setData(String path, String data, boolean ephemeral) {
        return setData(path, null == data ? null : data.getBytes(), ephemeral);
    }

    public boolean setData(String path, String data) {
        return setData(path, null == data ? null : data.getBytes(), false);
    }

    public List<String> getChildrenPath(String path) {
        try {
            // Returns child names relative to path, not full paths.
            return client.getChildren().forPath(path);
        } catch (Exception e) {
            //path不存在或连接异常时都会抛出异常,直接返回null
            log.error("get path#{} children with exception", path, ExceptionUtils.getRootCause(e));
            return null;
        }
    }

    public void addConnectionStateListener(ConnectionStateListener connectionStateListener) {
        // The listener goes on the shared framework, so it hears state changes for every client
        // using this connection. There is no matching remove method here.
        client.getConnectionStateListenable().addListener(connectionStateListener);
    }

}
