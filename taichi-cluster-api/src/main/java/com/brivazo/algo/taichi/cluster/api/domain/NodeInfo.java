/*
 * Describes one cluster node (id, ip, roles, leader flag and extra attributes) and converts it to
 * and from JSON with fastjson. The accessors roleSet and attrMap return copies, so callers such as
 * selectors can read them without altering the node.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeInfo {

    // 节点id
    private String id;

    // 节点ip
    private String ip;

    // 节点支持的工作角色
    private Set<String> roles;

    // 节点是否是leader
    private boolean isLeader;

    // 节点的其余属性
    private Map<String, String> attr;

    /**
     * 获取角色集合的副本
     */
    public Set<String> roleSet(){
        return roles == null ? new HashSet<>() : new HashSet<>(roles);
    }

    public Map<String, String> attrMap(){
        // A null map yields an immutable empty map, while a present map is copied into a mutable
        // HashMap.
        return attr == null ? Collections.emptyMap() : new HashMap<>(attr);
    }

    public boolean checkIsValid(){
        // An id or ip that is only whitespace counts as missing.
        return id != null && !id.trim().isEmpty() && ip != null && !ip.trim().isEmpty();
    }

    /**
     * Copies the role set and attribute map so the clone shares no collections with the original;
     * null fields stay null.
     */
    public static NodeInfo clone(NodeInfo other){
        Set<String> otherRoles = other.roles == null ? null : new HashSet<>(other.roles);
        Map<String, String> otherAttr = other.attr == null ? null : new HashMap<>(other.attr);

        return new NodeInfo(other.id, other.ip, otherRoles, other.isLeader, otherAttr);
    }

    public static NodeInfo fromJsonString(String json){
        NodeInfo nodeInfo = JSONObject.parseObject(json, NodeInfo.class);
        // Rejects JSON that parses to null or lacks a usable id or ip.
        if(nodeInfo == null || !nodeInfo.checkIsValid()){
            throw new IllegalStateException(String.format("Invalid NodeInfo json [%s]", json));
        }
        return nodeInfo;
    }

    public String toJSONString(){
        return JSONObject.toJSONString(this);
    }

    public byte[] toJSONBytes(){
        return JSONObject.toJSONBytes(this);
    }
}
