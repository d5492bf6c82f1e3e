/*
 * Read-only view of a cluster: its address string, config, node list and listener registration.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public interface ReadOnlyCluster {


    public String getClusterAddress();

    public ClusterConfig getClusterConfig();

    public default List<String> getAllNodeIds(){
        return getAllNodeInfo().stream().map(NodeInfo::getId).collect(Collectors.toList());
    }

    /**
     * Scans getAllNodeInfo linearly and returns the first node with that id, or null when none
     * matches; a null id throws.
     */
    public default NodeInfo getNodeInfo(String nodeId){
        Objects.requireNonNull(nodeId);
        return getAllNodeInfo().stream()
                .filter(nodeInfo -> nodeId.equals(nodeInfo.getId()))
                .findFirst()
                .orElse(null);
    }

    public List<NodeInfo> getAllNodeInfo();

    public void addNodeListener(NodeListener nodeListener);
}
