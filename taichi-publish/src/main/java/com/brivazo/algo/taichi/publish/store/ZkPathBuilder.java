/*
 * Builds ZooKeeper paths under a fixed root, split into online and pre subtrees chosen at
 * construction.
 */
package com.brivazo.algo.taichi.publish.store;

import com.brivazo.algo.taichi.publish.common.Keys;

import org.apache.commons.lang3.StringUtils;

public class ZkPathBuilder implements URIBuilder {

    public static final String ZK_ROOT_PATH = "/business/algo/taichi/common-publish";

    public static final String ZK_ROOT_PATH_ONLINE = ZK_ROOT_PATH + "/online";

    public static final String ZK_ROOT_PATH_PRE = ZK_ROOT_PATH + "/pre";

    private String rootPath;

    public ZkPathBuilder(boolean online) {
        this.rootPath = online ? ZK_ROOT_PATH_ONLINE : ZK_ROOT_PATH_PRE;
    }

    private String base(String typeName) {
        return rootPath + "/" + typeName;
    }

    /**
     * Compares only against the pre root constant, so the answer does not depend on which subtree
     * this builder was made for.
     */
    boolean isPre(String path) {
        return StringUtils.startsWith(path, ZK_ROOT_PATH_PRE);
    }

    @Override
    public String lastest(String typeName) {
        return base(typeName) + "/lastest";
    }

    @Override
    public String lastest(String typeName, String[] key) {
        return lastest(typeName) + "/" + Keys.marshal(key);
    }

    @Override
    public String history(String typeName) {
        return base(typeName) + "/history";
    }

    /**
     * For example, an online builder with type t, key {a, b} and version v1 yields
     * /business/algo/taichi/common-publish/online/t/history/a@b/v1. The latest path for the same
     * type and key is .../online/t/lastest/a@b.
     */
    @Override
    public String history(String typeName, String version, String[] key) {
        return history(typeName) + "/" + Keys.marshal(key) + "/" + version;
    }
}
