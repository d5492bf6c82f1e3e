package com.brivazo.algo.taichi.publish.biz;

import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;

import java.util.Set;

/**
 * 发布的主要逻辑，对于得到的配置，先发布到zk的特定的路径中，然后通知其他订阅该资源的节点
 */
public interface Admin {
    /**
     * 将这次发布的内容存储为history，仅存储该内容，并不会同时存储为lastest。
     * 并且这里仅仅会存储，如果这个版本已经存在,则将会直接返回
     *
     * @param content content
     * @throws Exception
     */
    void store(Content content) throws Exception;

    /**
     * Same as store(Content) for the given env. "pre" selects the pre-environment paths, and any
     * other value selects the default paths.
     */
    void store(Content content, String env) throws Exception;

    /**
     * 将history拷贝为lastest。由于这次的版本有可能已经将history存储了。所以我是这里假设history中已经存在这次的配置。
     * 如果history中不存在，将会报错
     *
     * @param header
     * @throws Exception
     */
    void copyToLatest(Header header) throws Exception;

    /**
     * Same as copyToLatest(Header) for the given env. The history version must already exist
     * there.
     */
    void copyToLatest(Header header, String env) throws Exception;

    /**
     * history中是否存在这次的配置
     *
     * @param header
     * @throws Exception
     */
    boolean exists(Header header) throws Exception;

    boolean exists(Header header, String env) throws Exception;

    /**
     * 读取history的配置，这里的配置内容不是json，直接的配置内容
     *
     * @param header
     * @return
     * @throws Exception
     */
    String get(Header header) throws Exception;

    /**
     * Same as get(Header) for the given env. Returns an empty string when the version is absent.
     */
    String get(Header header, String env) throws Exception;

    /**
     * 读取lastest最新配置中的配置
     *
     * @param header
     * @return
     * @throws Exception
     */
    String getLatest(Header header) throws Exception;

    /**
     * Same as getLatest(Header) for the given env. Returns an empty string when there is no
     * latest.
     */
    String getLatest(Header header, String env) throws Exception;

    /**
     * 这里的发布，是将history中的配置，copy到/lastest下。然后通知其他节点，有新的资源
     *
     * @param content
     * @param timeMillis
     * @return
     */
    PubResult publish(Set<String> roles, Content content, long timeMillis, String env) throws Exception;
}
