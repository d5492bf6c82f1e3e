/*
 * Turns raw points put into a type-specific time queue into one data point per finished time
 * slice, and hands each point to a shared blocking queue. Put only forwards to the time queue.
 * Consume, reached through BaseCollector, walks every slice index after lastConsumeTime up to the
 * last closed slice, reads that slice's value and count, and builds a Dpoint stamped at the slice
 * start. Values arrive from BaseCollector as longs scaled by 100 and are divided by 100 here. The
 * metric name is held as an integer index from TagKvDict rather than as a string.
 */
package com.quarafen.global.orca.common.sentry.collector.impl;

import com.quarafen.global.orca.common.sentry.timequeue.TimeCountQueue;
import com.quarafen.global.orca.common.sentry.type.CollectorType;
import com.quarafen.global.orca.common.sentry.type.Dpoint;
import com.quarafen.global.orca.common.sentry.util.InnerTags;
import com.quarafen.global.orca.common.sentry.util.ReturnValue;
import com.quarafen.global.orca.common.sentry.util.TagKvDict;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 此类负责collector具体的功能接口，
 * 此类将已经计算好且可以消费的点放入数据点缓存队列，方便后端的聚合再次统计
 * 此类持有数据统计的实现类，但是不对外提供接口
 */
public class BaseCollectorImpl {
    private static final Logger logger = LoggerFactory.getLogger(BaseCollectorImpl.class);
    /**
     * 名字索引
     */
    private int metric;

    /**
     * 标签
     */
    private InnerTags tags;

    /**
     * 时间片
     */
    private long timeslice;

    /**
     * 类型
     */
    private CollectorType collectorType;

    /**
     * 统计队列
     */
    private TimeCountQueue queue;

    /**
     * 上次消费的时间片索引
     */
    private long lastConsumeTime;

    /**
     * 数据暂存的队列
     */
    private LinkedBlockingQueue<Dpoint> cache;


    /**
     * 构造函数，统一提供
     *
     * @param metric        名字
     * @param tags          tag
     * @param timeslice     时间片
     * @param collectorType 统计器的类型
     * @param queue         统计队列此处表现为时间轴
     * @param cache         数据点的缓存区
     */
    public BaseCollectorImpl(String metric, Map<String, String> tags, long timeslice, CollectorType collectorType,
                             TimeCountQueue queue, LinkedBlockingQueue<Dpoint> cache) {
        this.metric = TagKvDict.getInstance().getIndexByString(metric);

        if (tags == null) {
            this.tags = new InnerTags(null);
        } else {
            this.tags = new InnerTags(tags);
        }

        this.timeslice = timeslice;
        this.collectorType = collectorType;
        this.queue = queue;
        this.cache = cache;
        // timeslice must be positive, since every slice index divides by it. Starting two slices
        // back makes the first Consume also cover the slice in progress at creation: with
        // timeslice 10 and creation at 1005 s, lastConsumeTime is 98, and a Consume at 1012 s
        // emits slices 99 and 100.
        this.lastConsumeTime = System.currentTimeMillis() / 1000 / this.timeslice - 2;
    }

    /**
     * 数据的put进来
     *
     * @param timestamp 新的数据的时间戳
     * @param value     当前的数据点
     */
    public void Put(long timestamp, long value) {
        queue.Put(timestamp, value);
    }


    /**
     * 消费函数，消费所有的可以消费的
     */
    public void Consume() {
        // 计算出预消费的起始时间
        long now = System.currentTimeMillis() / 1000;
        long preNow = System.currentTimeMillis() / 1000 - 1;
        // Both times are whole seconds, and a slice index is seconds divided by timeslice.
        long nowIndex = now / timeslice;
        long preNowIndex = preNow / timeslice;

        long endIndex = -1;

        // With timeslice 10, at 1020 s nowIndex is 102 and preNowIndex 101, so slice 101 (1010 to
        // 1019 s) is taken. At 1015 s both indexes are 101, and endIndex becomes 100.
        if (nowIndex > preNowIndex) {
            // 情况一 跨过了时间片分界线， 上一个时间片可以整体消费
            endIndex = preNowIndex;
        } else {
            // 情况二 当前时间片尚未结束， 只消费到前一个时间片
            endIndex = nowIndex - 1;
        }

        // This branch means no new slice has closed. Setting lastConsumeTime to endIndex also
        // moves it back if the clock went back, so those slices are read again later.
        if (lastConsumeTime >= endIndex) {
            // 如果上次消费的时间片已经是当前的情况下，不做任何消费
            lastConsumeTime = endIndex;
            return;
        }

        for (long startIndex = lastConsumeTime + 1; startIndex <= endIndex; startIndex++) {
            ReturnValue value = queue.Consume(startIndex);

            // 如果count == 0 这个点没有数据，不需要发送dpoint（EXCEPTION类型除外）
            if (value.getCount() == 0 && collectorType != CollectorType.EXCEPTION) {
                continue;
            }
            // Points are stamped with the slice's start second; for example, slice 101 with
            // timeslice 10 gives 1010.
            long alignTime = startIndex * timeslice;
            Dpoint dpoint = null;
            switch (collectorType) {
                case SUM:
                case MAX:
                case SUB:
                case EXCEPTION:
                case MIN:
                    // This undoes the x100 scaling from BaseCollector.put: a put of 1.234 is
                    // stored as 123 and comes out as 1.23.
                    dpoint = new Dpoint(this, value.getValue() / 100.00, alignTime);
                    break;
                case AVG:
                    // This is the slice mean: a sum of 750 over 3 points gives 7.5 / 3 = 2.5. The
                    // count is non-zero here because empty AVG slices were skipped above.
                    double v = (value.getValue() / 100.0) / value.getCount();
                    dpoint = new Dpoint(this, v, alignTime);
                    break;
                default:
                    logger.error("not support this type collector! run this location is impossible");
                    break;
            }

            // Points whose timestamp reads 0 are not queued.
            if (dpoint != null && dpoint.getTimestamp() != 0) {
                try {
                    // put waits while the shared point queue is full, which holds up this consume
                    // pass. If interrupted, the point is dropped and the interrupt is kept, so later
                    // puts of this pass no longer wait.
                    cache.put(dpoint);
                } catch (InterruptedException e) {
                    logger.error("consume thread is interrupt, reason:", e);
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Advancing to endIndex after the loop means each slice is read at most once, including
        // slices that were empty or whose point was dropped.
        lastConsumeTime = endIndex;
    }


    /**
     * Returns the TagKvDict index, not the metric name.
     */
    public int getMetric() {
        return metric;
    }

    public InnerTags getTags() {
        return tags;
    }

    public CollectorType getCollectorType() {
        return collectorType;
    }

}
