package com.brivazo.algo.taichi.server.helper;

import com.brivazo.algo.taichi.dag.core.IDag;

import java.util.List;

/**
 * @description: dag助手
 */
public interface IDagBuilderHelper {

    /**
     * 通过dsl创建dag
     * @param json json化的dag字符串
     * @return dag
     * @throws Exception err
     */
    <NodeContext, Result> IDag<NodeContext, Result> create(Object json) throws Exception;


    /**
     * get operator config
     * @param json dag dsl
     * @return operator ids
     * @throws Exception err
     */
    List<String> parse(Object json) throws Exception;
}
