/*
 * Lists the DAG node kinds, each pairing a numeric id with a lowercase description.
 */
package com.brivazo.algo.taichi.dag.core.domain;

/**
 * @class: DagNodeType
 * @descrption: Dag节点类型
 */
public enum DagNodeType {
    /**
     * 正常Dag节点
     */
    NORMAL(0, "normal"),
    /**
     * 选择Dag节点
     */
    CHOICE(1, "choice"),
    /**
     * 合并Dag节点
     */
    MERGE(2, "merge");

    private int id;
    private String desc;

    DagNodeType(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    /**
     * Searches all constants by id whatever constant it is called on. An unknown id such as 5
     * returns an empty string.
     */
    public String getDesc(int id) {
        for (DagNodeType node : DagNodeType.values()) {
            if (node.id == id) {
                return node.desc;
            }
        }
        return "";
    }

    public int getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "NodeType{" +
                "id=" + id +
                ", desc='" + desc + '\'' +
                '}';
    }
}
