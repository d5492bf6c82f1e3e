/*
 * Factory of stateless NodeSelector lambdas that filter node lists by leadership, id, ip, ip
 * prefix, role or attribute, plus combine for chaining them. Each filter returns an empty list for
 * null or empty input. Otherwise it returns a new list in input order, except allSelector, which
 * hands back the same list. Criteria are checked for null when the selector is built, not when it
 * runs.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class NodeSelectors {


    /**
     * Applies the selectors left to right, each one on the previous result, and stops early once
     * the result is empty. With no selectors, the input is returned as is.
     */
    public static NodeSelector combine(NodeSelector... nodeSelectors){
        Objects.requireNonNull(nodeSelectors);
        return nodes -> {
            List<NodeInfo> left = nodes;
            for (NodeSelector nodeSelector : nodeSelectors) {
                left = nodeSelector.select(left);
                if(left.isEmpty()){
                    break;
                }
            }
            return left;
        };
    }


    /**
     * 返回所有的节点
     */
    public static NodeSelector allSelector(){
        // Returns the caller's list itself rather than a copy, so changes to the result show in
        // the input.
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            return nodes;
        };
    }


    /**
     * 返回leader节点
     */
    public static NodeSelector leaderSelector(){
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // Keeps only nodes whose leader flag is set; several nodes may match.
            return nodes.stream().filter(NodeInfo::isLeader).collect(Collectors.toList());
        };
    }


    /**
     * 选取指定id的节点
     */
    public static NodeSelector idSelector(String id){
        Objects.requireNonNull(id);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // Compares with id.equals, so a node with a null id is dropped rather than causing a
            // failure.
            return nodes.stream().filter(nodeInfo -> id.equals(nodeInfo.getId())).collect(Collectors.toList());
        };
    }


    /**
     * 选取id在指定id集合中的节点
     */
    public static NodeSelector idSelector(Set<String> ids){
        Objects.requireNonNull(ids);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // Set membership test; e.g. ids {a, b} over nodes a, c, b yields a, b.
            return nodes.stream().filter(nodeInfo -> ids.contains(nodeInfo.getId())).collect(Collectors.toList());
        };
    }


    /**
     * 选取指定ip的节点
     */
    public static NodeSelector ipSelector(String ip){
        Objects.requireNonNull(ip);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            return nodes.stream().filter(nodeInfo -> ip.equals(nodeInfo.getIp())).collect(Collectors.toList());
        };
    }


    public static NodeSelector ipSelector(Set<String> ipSet){
        Objects.requireNonNull(ipSet);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            return nodes.stream().filter(nodeInfo -> ipSet.contains(nodeInfo.getIp())).collect(Collectors.toList());
        };
    }


    /**
     * 选取ip以指定前缀的节点
     */
    public static NodeSelector ipPrefixSelector(String ipPrefix){
        Objects.requireNonNull(ipPrefix);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // Plain string prefix test rather than a network mask, so any ip beginning with those
            // characters matches, including ones whose last segment is longer.
            return nodes.stream().filter(nodeInfo -> nodeInfo.getIp().startsWith(ipPrefix)).collect(Collectors.toList());
        };
    }


    /**
     * 选取拥有指定业务角色的节点
     */
    public static NodeSelector roleSelector(String role){
        Objects.requireNonNull(role);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // Goes through roleSet, so a node with null roles simply has no roles and never
            // matches.
            return nodes.stream().filter(nodeInfo -> nodeInfo.roleSet().contains(role)).collect(Collectors.toList());
        };
    }


    /**
     * 选取拥有指定角色集合中任一业务角色的节点
     */
    public static NodeSelector roleSelector(Set<String> roleSet){
        Objects.requireNonNull(roleSet);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // Any-match semantics: a node with roles {a, x} passes for the set {a, b}, and an
            // empty set lets nothing through.
            return nodes.stream()
                    .filter(nodeInfo -> nodeInfo.roleSet().stream().anyMatch(roleSet::contains))
                    .collect(Collectors.toList());
        };
    }


    /**
     * 选取具有指定属性的节点
     */
    public static NodeSelector attrSelector(String attrKey, String attrValue){
        Objects.requireNonNull(attrKey);
        Objects.requireNonNull(attrValue);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // attrMap turns a null map into an empty one, and the comparison runs as
            // attrValue.equals, so a missing key never matches.
            return nodes.stream()
                    .filter(nodeInfo -> attrValue.equals(nodeInfo.attrMap().get(attrKey)))
                    .collect(Collectors.toList());
        };
    }


    /**
     * 选取存在指定属性键的节点
     */
    public static NodeSelector attrExistsSelector(String attrKey){
        Objects.requireNonNull(attrKey);
        return nodes -> {
            if(nodes == null || nodes.isEmpty()){
                return Collections.emptyList();
            }
            // Tests key presence only, so a key mapped to a null value still counts as present.
            return nodes.stream()
                    .filter(nodeInfo -> nodeInfo.attrMap().containsKey(attrKey))
                    .collect(Collectors.toList());
        };
    }



}
