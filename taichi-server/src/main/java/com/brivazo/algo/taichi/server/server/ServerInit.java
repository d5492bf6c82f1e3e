/*
 * Prepares process-wide state at startup. init first builds the DAG task manager and DAG config
 * from server properties and publishes them through static fields of TaichiDagHandle, then forces
 * loading of a utility preloader class.
 */
package com.brivazo.algo.taichi.server.server;

import com.brivazo.algo.taichi.dag.core.DagConfig;
import com.brivazo.algo.taichi.dag.core.IDagTaskManager;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagTaskManager;
import com.brivazo.algo.taichi.server.config.TaichiServerProperty;
import com.brivazo.algo.taichi.server.helper.TaichiDagHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Taichi 服务器初始化
 */
public class ServerInit {

    private static final Logger log = LoggerFactory.getLogger(ServerInit.class);

    public static void init() {
        log.info("ServerInit start ");
        initDagCore();
        initUtils();
        log.info("ServerInit end ");
    }

    private static void initDagCore() {
        int poolSize = TaichiServerProperty.DAG_POOL_SIZE;
        int queueSize = TaichiServerProperty.DAG_QUEUE_SIZE;
        int timeout = TaichiServerProperty.DAG_TIMEOUT;
        // Dag SettingStart
        IDagTaskManager iDagTaskManager = new DefaultDagTaskManager(poolSize, queueSize);
        // DAG_TIMEOUT is passed as timeoutInMillis, so the property is read as milliseconds; pool
        // and queue sizes go to the task manager.
        DagConfig dagConfig = DagConfig.builder().timeoutInMillis(timeout).build();
        TaichiDagHandle.dagTaskManager = iDagTaskManager;
        TaichiDagHandle.dagConfig = dagConfig;
        // Dag SettingEnd
    }

    private static void initUtils() {
        try {
            // Class.forName loads and initializes the class, which runs its static initializers; a
            // failure is only logged, so startup goes on without it.
            Class.forName("com.brivazo.algo.taichi.sdk.component.TaichiUtilPreLoader");
        } catch (Exception e) {
            log.error("initUtils exec failed", e);
        }
    }
}
