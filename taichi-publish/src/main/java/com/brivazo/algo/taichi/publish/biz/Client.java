/*
 * Contract for reading every latest entry of a type in one environment and subscribing to that
 * type's change notices.
 */
package com.brivazo.algo.taichi.publish.biz;

import java.util.Map;

/**
 * zkClient 的类
 */
public interface Client {

    /**
     * @param typeName 需要获取的类型
     * @return
     */
    Map<String, String> getContents(String env, String typeName) throws Exception;

    void addContentListerner(String typeName, ContentListener contentListener);
}
