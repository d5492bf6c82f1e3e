/*
 * Global task manager and DAG config read by DagJsonBuilder.create; assign both before creating
 * DAGs.
 */
package com.brivazo.algo.taichi.server.helper;

import com.brivazo.algo.taichi.dag.core.DagConfig;
import com.brivazo.algo.taichi.dag.core.IDagTaskManager;

/**
 * @description:  元数据上下文
 */
public class TaichiDagHandle {

    public static IDagTaskManager dagTaskManager;

    public static DagConfig dagConfig;
}
