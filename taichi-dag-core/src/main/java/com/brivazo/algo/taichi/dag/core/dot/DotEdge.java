/*
 * Directed edge between two drawn nodes with its own attributes; Lombok @Data generates accessors,
 * equals and hashCode.
 */
package com.brivazo.algo.taichi.dag.core.dot;

import lombok.Data;

@Data
public class DotEdge {

    private DotNode formNode;
    private DotNode toNode;
    private final DotAttr attr = new DotAttr();

    public DotEdge(DotNode formNode, DotNode toNode) {
        this.formNode = formNode;
        this.toNode = toNode;
    }

}
