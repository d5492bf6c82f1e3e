package com.brivazo.algo.taichi.publish.biz;

import com.alibaba.fastjson.JSON;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

/**
 * A subscriber program for PublishTest, run in its own JVM as a server is: it joins the cluster
 * through PublishSub (roles from TAICHI_CLUSTER_NODE_ROLES), listens to the type given as
 * args[0], prints each event as "EVENT {json}", and answers failure for a body holding "reject".
 * It stops when its standard input closes.
 */
public class SubscriberMain {

    public static void main(String[] args) throws Exception {
        PublishSub publishSub = new PublishSub();
        publishSub.addContentListerner(args[0], event -> {
            System.out.println("EVENT " + JSON.toJSONString(event));
            boolean ok = !event.getContent().contains("reject");
            return new InvokeRet(ok, ok ? "applied" : "rejected " + event.getKey());
        });
        System.out.println("READY " + publishSub.getCluster().getLocalNodeId());
        while (System.in.read() != -1) {
        }
        Endpoint.getIClusterManager().closeAllCluster();
        System.exit(0);
    }
}
