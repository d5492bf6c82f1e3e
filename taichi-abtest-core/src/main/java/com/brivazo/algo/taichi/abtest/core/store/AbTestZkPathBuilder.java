/*
 * Builds the root path of one group's published experiment configuration, choosing the online or
 * pre-release tree; for example, group "g" online gives ZK_ROOT_PATH_ONLINE followed by "/g".
 */
package com.brivazo.algo.taichi.abtest.core.store;

/**
 * AbTestZkPathBuilder
 */
public class AbTestZkPathBuilder {

    public static final String ZK_ROOT_PATH_ONLINE = "/business/algo/taichi/abtest/publish/online";
    public static final String ZK_ROOT_PATH_PRE = "/business/algo/taichi/abtest/publish/pre";

    private String rootPath;

    /**
     * @param online    是否是线上 online 是读取线上发布的实验配置，pre是读取测试环境发布的实验配置
     */
    public AbTestZkPathBuilder(String groupName, boolean online) {
        String template = online ? ZK_ROOT_PATH_ONLINE : ZK_ROOT_PATH_PRE;
        this.rootPath = String.format(template + "/%s", groupName);
    }

    public String getRootPath() {
        return rootPath;
    }
}
