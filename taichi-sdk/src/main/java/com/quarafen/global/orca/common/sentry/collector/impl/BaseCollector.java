package com.quarafen.global.orca.common.sentry.collector.impl;

import com.quarafen.global.orca.common.sentry.collector.Collector;
import com.quarafen.global.orca.common.sentry.timequeue.TimeCountQueue;
import com.quarafen.global.orca.common.sentry.type.CollectorType;
import com.quarafen.global.orca.common.sentry.type.Dpoint;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础的collector实现，委托给BaseCollectorImpl完成统计
 */
public class BaseCollector implements Collector {

    private static final Logger logger = LoggerFactory.getLogger(BaseCollector.class);
    private BaseCollectorImpl baseCollectorImpl = null;

    /**
     * 构造函数，统一提供

     * @param iter 当前统计的名字
     * @param tags         标签集
     * @param timeslice    时间片
     * @param type         类型
     * @param queue        对应的时间队列
     * @param middleQueue  数据点队列
     */
    public BaseCollector(String iter, Map<String, String> tags, long timeslice, CollectorType type,
                         TimeCountQueue queue, LinkedBlockingQueue<Dpoint> middleQueue) {
        baseCollectorImpl = new BaseCollectorImpl(iter, tags, timeslice, type, queue, middleQueue);
    }

    /**
     * 接口函数
     * 将新的点put入队列
     *
     * @param value     当前的value
     * @param timestamp 数据的时间戳
     */
    @Override
    public void put(double value, long timestamp) {
        // Values are stored as hundredths and truncated toward zero: 1.239 becomes 123 and -1.239
        // becomes -123. Consume divides by 100 again. Doubles beyond the long range saturate on
        // the cast.
        long valueLong = (long)(value * 100);
        baseCollectorImpl.Put(timestamp, valueLong);
    }

    /**
     * 接口函数
     * 将新的点put入队列,时间戳缺省为当前
     *
     * @param value 当前的value
     */
    @Override
    public void put(double value) {
        // Timestamps are in seconds, matching the slice arithmetic in BaseCollectorImpl.
        long now = System.currentTimeMillis() / 1000;
        this.put(value, now);
    }

    /**
     * 将所有可以消费的点进行消费
     *
     */
    public void Consume() {
        baseCollectorImpl.Consume();
    }

}
