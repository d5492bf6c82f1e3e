package com.quarafen.global.orca.common.sentry.collector;

/**
 * 此类用来统计的对象接口
 */
public interface Collector {
    /**
     * 对应的预留需要实现的接口函数
     * @param value value
     * @param timestamp timestamp
     */
    void put(double value, long timestamp);

    /**
     * 默认采用当前时间戳
     * @param value value
     */
    void put(double value);
}
