/*
 * Holds one client's collectors in a map keyed by Util.serializeKey of the full metric name, tags
 * and type, creating each on first request and removing it on clear. A static counter tracks
 * collectors across every instance. Once that counter reaches the static curve limit, new keys get
 * CommonResource's default collector instead of a new one. Each collector made here pairs a
 * type-specific time queue with the shared data point queue from CommonResource. The static queue
 * size and send thread count are only stored and read through accessors in this class.
 */
package com.quarafen.global.orca.common.sentry.collector;

import com.quarafen.global.orca.common.sentry.collector.impl.BaseCollector;
import com.quarafen.global.orca.common.sentry.timequeue.ExceptionTimeCountQueue;
import com.quarafen.global.orca.common.sentry.timequeue.MaxTimeCountQueue;
import com.quarafen.global.orca.common.sentry.timequeue.MinTimeCountQueue;
import com.quarafen.global.orca.common.sentry.timequeue.SubTimeCountQueue;
import com.quarafen.global.orca.common.sentry.timequeue.SumTimeCountQueue;
import com.quarafen.global.orca.common.sentry.type.CollectorType;
import com.quarafen.global.orca.common.sentry.util.CommonResource;
import com.quarafen.global.orca.common.sentry.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * collect集合类
 */
public class CollectorContent {
    private static final Logger logger = LoggerFactory.getLogger(CollectorContent.class);

    /**
     * 数据点队列大小
     */
    private static int dpointQueueSize = 4096;

    /**
     * 所有client的曲线条数上限， 此参数可通过外部调整
     */
    private static long curveCnt = 200000;

    /**
     * 负责发送数据的线程数
     */
    private static int sendThreadCnt = 1;

    /**
     * 所有client当前的曲线总数
     */
    private static AtomicLong allCurCnt = new AtomicLong(0);

    /**
     * 存放所有的collector
     */
    private Map<String, BaseCollector> collectorMap = new ConcurrentHashMap<String, BaseCollector>();


    /**
     * 构造函数
     */
    public CollectorContent() {
        logger.info("Sentry-Client: Collector content is create");
    }


    /**
     * 删除一个收集器
     * @param iterName 收集器的名字
     * @param tags tag
     * @param appname 名字
     * @param type 类型
     * @param isRaw 是否原始
     */
    public void clearCollector(String iterName, Map<String, String> tags, String appname, CollectorType type, boolean isRaw) {
        // Null or empty names are ignored.
        if (iterName == null || iterName.isEmpty()) {
            return;
        }
        // Prefixing here matches getCollector, so the same arguments produce the same key. A name
        // that already starts with the appname is left alone: with appname shop, orders becomes
        // shop.orders, while shopping stays as it is.
        if (!isRaw && !iterName.startsWith(appname)) {
            iterName = appname + "." + iterName;
        }
        String key = Util.serializeKey(iterName, tags, type);
        // The global count drops only when an entry was really removed, so clearing a missing or
        // already cleared key leaves it unchanged.
        if (collectorMap.remove(key) != null) {
            allCurCnt.decrementAndGet();
        }

    }

    /**
     * 获取一个收集器
     * @param iterName 收集器的名字
     * @param tags tag
     * @param timeslice 时间片
     * @param appname 名字
     * @param type 类型
     * @param isRaw 是否原始
     * @return 存在返回收集器 或者null
     */
    public Collector getCollector(String iterName, Map<String, String> tags, long timeslice, String appname, CollectorType type, boolean isRaw) {
        if (iterName == null || iterName.isEmpty()) {
            return null;
        }

        if (!isRaw && !iterName.startsWith(appname)) {
            iterName = appname + "." + iterName;
        }

        // Tags and type are part of the key, so one metric with different tags or types yields
        // separate collectors, each counted against the limit.
        String key = Util.serializeKey(iterName, tags, type);
        BaseCollector collector = collectorMap.get(key);

        if (collector == null) {
            // 超过曲线上限时返回默认收集器，否则用双重校验锁创建
            if (allCurCnt.get() >= curveCnt) {
                // Only new keys are refused at the limit; a key already in the map is returned
                // through the else branch no matter how high the total is.
                return CommonResource.getInstance().getDefaultCollector();
            }
            // Locking on the map makes creation within this content one thread at a time. The
            // re-read inside lets a thread that lost the race return the collector the winner
            // stored.
            synchronized (collectorMap) {
                collector = collectorMap.get(key);
                if (collector == null) {
                    // The global count is raised before the collector is built and stored.
                    allCurCnt.incrementAndGet();
                    switch (type) {
                        case MAX:
                            collector = new BaseCollector(iterName, tags, timeslice, type,
                                    new MaxTimeCountQueue(timeslice), CommonResource.getInstance().getDpointQueue());
                            break;
                        case MIN:
                            collector = new BaseCollector(iterName, tags, timeslice, type,
                                    new MinTimeCountQueue(timeslice), CommonResource.getInstance().getDpointQueue());
                            break;
                        // AVG keeps a running sum just like SUM. BaseCollectorImpl divides that
                        // sum by the point count when it emits the slice.
                        case AVG:
                            collector = new BaseCollector(iterName, tags, timeslice, type,
                                    new SumTimeCountQueue(timeslice), CommonResource.getInstance().getDpointQueue());
                            break;
                        case SUM:
                            collector = new BaseCollector(iterName, tags, timeslice, type,
                                    new SumTimeCountQueue(timeslice), CommonResource.getInstance().getDpointQueue());
                            break;
                        case SUB:
                            collector = new BaseCollector(iterName, tags, timeslice, type,
                                    new SubTimeCountQueue(timeslice), CommonResource.getInstance().getDpointQueue());
                            break;
                        case EXCEPTION:
                            collector = new BaseCollector(iterName, tags, timeslice, type,
                                    new ExceptionTimeCountQueue(timeslice), CommonResource.getInstance().getDpointQueue());
                            break;
                        // Any type other than the six listed gets null.
                        default:
                            logger.error("not support this type collector, return null");
                            return null;
                    }
                    // The collector is stored under the lock, so a concurrent lock-free get sees
                    // either no entry or this finished collector.
                    collectorMap.put(key, collector);
                }

                return collector;
            }
        } else {
            return collector;
        }

    }

    /**
     * Returns the live map, not a copy, and changes made through it do not update the global
     * count.
     */
    public Map<String, BaseCollector> getCollectorMap() {
        return collectorMap;
    }


    public int getCollectObjCnt() {
        return collectorMap.size();
    }

    /**
     * This applies to all instances, and existing collectors are not removed when the limit is
     * lowered.
     */
    public static void setCurveCnt(int limit) {
        curveCnt = limit;
    }

    public static int getDpointQueueSize() {
        return dpointQueueSize;
    }

    public static void setDpointQueueSize(int dpointQueueSize) {
        CollectorContent.dpointQueueSize = dpointQueueSize;
    }

    public static long getAllCurCnt() {
        return allCurCnt.get();
    }

    public static int getSendThreadCnt() {
        return sendThreadCnt;
    }

    public static void setSendThreadCnt(int sendThreadCnt) {
        CollectorContent.sendThreadCnt = sendThreadCnt;
    }

    public void beRemove() {
        logger.info("CollectContent is stopped");
        // Subtracts this content's collector count from the global total. For example, with 200 in
        // total and 30 here, 170 remain counted for the other clients.
        allCurCnt.addAndGet(collectorMap.size() * (-1));
    }

}
