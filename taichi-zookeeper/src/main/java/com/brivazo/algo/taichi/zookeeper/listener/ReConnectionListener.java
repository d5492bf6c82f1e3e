/*
 * Logs every connection state Curator reports and runs the subclass's processZkReconnected hook
 * only for RECONNECTED. Other states, such as SUSPENDED or LOST, are only logged.
 */
package com.brivazo.algo.taichi.zookeeper.listener;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReConnectionListener implements ConnectionStateListener {
    private static final Logger log = LoggerFactory.getLogger(ReConnectionListener.class);

    @Override
    public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {
        log.info("current connectionState : {}", connectionState);
        if (connectionState == ConnectionState.RECONNECTED) {
            processZkReconnected();
        }
    }

    protected abstract void processZkReconnected();
}
