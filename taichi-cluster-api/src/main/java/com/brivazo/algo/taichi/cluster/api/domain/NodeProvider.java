/*
 * Source of node lists that pushes each change to registered selectors.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import java.util.List;

public interface NodeProvider {

    void addSelector(NodeSelector nodeSelector);
    void onNodeChange(List<NodeInfo> nodes);

}
