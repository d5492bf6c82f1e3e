/*
 * Records the choice value produced at a node, identified by its node id.
 */
package com.brivazo.algo.taichi.dag.core;

public interface ITrackChoiceResult {

    void trackChoiceResult(String nodeId, Object choice);
}
