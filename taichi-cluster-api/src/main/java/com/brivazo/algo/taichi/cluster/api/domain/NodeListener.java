/*
 * Callbacks for a node joining, changing or leaving the cluster.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

public interface NodeListener {


    void onJoin(NodeInfo node);


    void onUpdate(NodeInfo node);


    void onLeave(NodeInfo nodeInfo);
}
