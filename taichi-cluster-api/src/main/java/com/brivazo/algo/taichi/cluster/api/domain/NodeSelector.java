/*
 * Filters node lists; subscribe registers with a provider, which hands each select result to
 * onSelected.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import java.util.List;

public interface NodeSelector {

    List<NodeInfo> select(List<NodeInfo> nodeInfos);

    default void subscribe(NodeProvider nodeProvider){
        nodeProvider.addSelector(this);
    }

    default void onSelected(List<NodeInfo> selectedNodes){
        // 节点发生变化时, 以本选择器的选择结果触发该方法
    }

}
