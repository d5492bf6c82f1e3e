package com.brivazo.algo.taichi.server.domain;

/**
 * 场景类型
 */
public enum SceneType {
    //直接执行
    DIRECT,
    //AB测试
    AB,
}
