package com.brivazo.algo.taichi.admin;

import com.alibaba.fastjson.JSON;
import com.brivazo.algo.taichi.admin.config.TaichiProperty;
import com.brivazo.algo.taichi.common.domain.InvokeRet;
import com.brivazo.algo.taichi.publish.biz.PublishSub;

import java.util.List;

/**
 * A subscriber node of roles pre-server and server, the way the server joins the cluster. The test
 * loads it in a class loader of its own, so it is a cluster node apart from the admin's (as the
 * server is another program). Each event it is sent is added to the list as JSON and answered as
 * a success.
 */
public class RecordingSubscriber {

    public static PublishSub start(String zkHosts, List<String> received) {
        TaichiProperty.ZK_HOST = zkHosts;
        System.setProperty("TAICHI_CLUSTER_NODE_ROLES", "pre-server,server");
        PublishSub sub;
        try {
            sub = new PublishSub();
        } finally {
            System.clearProperty("TAICHI_CLUSTER_NODE_ROLES");
        }
        for (String type : new String[] {"operator", "operatorConfig", "scene", "solution"}) {
            sub.addContentListerner(type, event -> {
                received.add(JSON.toJSONString(event));
                return new InvokeRet(true, "success");
            });
        }
        return sub;
    }
}
