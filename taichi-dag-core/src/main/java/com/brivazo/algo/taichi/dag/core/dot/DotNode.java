/*
 * Builds a graph-description node from a DAG node, copying its id and sub-DAG id and filling a
 * DotAttr with a node kind, the sub-DAG id and the operator description under the key "desc".
 */
package com.brivazo.algo.taichi.dag.core.dot;

import com.brivazo.algo.taichi.dag.core.IDagNode;
import lombok.Data;

@Data
public class DotNode {

  private String name;

  private String subDagId;

  private final DotAttr attr = new DotAttr();

  public DotNode(String name, String subDagId) {
    this.name = name;
    this.subDagId = subDagId;
  }

  /**
   * Exactly one kind is set, checked in the order choice, start, leaf, so a node that is both
   * start and leaf is marked as start.
   */
  public static DotNode of(IDagNode<?, ?> dagNode) {
    DotNode node = new DotNode(dagNode.id(), dagNode.subDagId());

    // 设置属性
    if (dagNode.isChoiceNode()) {
      node.getAttr().setChoiceNode();
    } else if (dagNode.isStartNode()) {
      node.getAttr().setStartNode();
    } else if (dagNode.isLeafNode()) {
      node.getAttr().setLeafNode();
    } else {
      node.getAttr().setNormalNode();
    }

    node.getAttr().setSubDagIdIfExists(dagNode.subDagId());

    node.getAttr().put("desc", dagNode.getOperatorDesc());

    return node;
  }
}
