/*
 * Keeps one shared client per application name, and each client owns a CollectorContent of
 * collectors plus a ConsumeThread started over that content. Callers get a client through factory,
 * which caches it by name, and then fetch collectors keyed by metric, tags and type. The client
 * passes its own name along, so metric names get that prefix unless the raw variant is used.
 * Static setters forward global limits to CollectorContent, and a static switch records whether
 * automatic base collection is off for every client. closeSentry stops the thread, gives back the
 * content's curve count and drops the name from the cache, so a later factory call with that name
 * builds a fresh client.
 */
package com.quarafen.global.orca.common.sentry;

import com.quarafen.global.orca.common.sentry.collector.Collector;
import com.quarafen.global.orca.common.sentry.collector.CollectorContent;
import com.quarafen.global.orca.common.sentry.custom.ConsumeThread;
import com.quarafen.global.orca.common.sentry.type.AlarmType;
import com.quarafen.global.orca.common.sentry.type.CollectorType;
import com.quarafen.global.orca.common.sentry.util.Alarm;
import com.quarafen.global.orca.common.sentry.util.CommonResource;
import com.quarafen.global.orca.common.sentry.util.Version;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sentry的client对象， 管理着具体的业务系统的曲线组，客户端需要调用此类
 * <p>
 * 每个名字对应一个client，每次调用factory（）函数会返回同名的单例
 */
public final class SentryClient {
    private static final Logger logger = LoggerFactory.getLogger(SentryClient.class);

    /**
     * client name
     */
    private String appName;

    /**
     * 具体的move线程
     */
    private ConsumeThread collectThread;

    /**
     * 业务有关的数据集合，包含了指向此client的曲线点， 曲线指针，队列等
     */
    private CollectorContent content;

    /**
     * cache
     */
    private static ConcurrentHashMap<String, SentryClient> appnameCache = new ConcurrentHashMap<String, SentryClient>();

    /**
     * 是否开启基础曲线的自动采集
     */
    private static AtomicBoolean autoSwitch = new AtomicBoolean(true);

    /**
     * 构造函数
     *
     * @param name client 名字
     */
    private SentryClient(String name) {
        appName = name;
        content = new CollectorContent();
        // The thread gets the same content instance this client hands collectors out of, plus the
        // shared scheduling service from CommonResource.
        collectThread = new ConsumeThread(appName, content, CommonResource.getInstance().getConsumeScheduleService());
        // The thread starts inside the constructor, so a client is already running when factory
        // returns it; there is no separate start call.
        collectThread.start();
    }

    /**
     * 产生client对象的入口函数， 当前只提供了单例模式
     *
     * @param name 需要生成的client的名字
     * @return client
     */
    public static SentryClient factory(String name) {
        // An empty name yields null instead of a client, and the name must be non-null because
        // isEmpty is called on it directly.
        if (name.isEmpty()) {
            return null;
        }
        // This is a double-checked lookup. The lock-free get serves names that already exist, and
        // the second get under the class lock stops two threads from both building the same name
        // and each starting its own thread.
        SentryClient client = appnameCache.get(name);

        if (client == null) {
            synchronized (SentryClient.class) {
                client = appnameCache.get(name);
                if (client == null) {
                    client = new SentryClient(name);
                    appnameCache.put(name, client);
                    logger.info("Sentry-Client: appname:" + name + " is created");
                }
            }
        }
        return client;
    }

    /**
     * 打开sentry 自动内部采集
     *
     * @return always true
     */
    @Deprecated
    public boolean openAutoCollector() {
        return true;
    }

    /**
     * 关闭基础曲线的自动采集
     *
     * @return always true
     */
    public boolean closeAutoCollector() {
        // The switch is static, so calling this on any one client turns automatic base collection
        // off for every client; getAutoSwitch reads it.
        autoSwitch.set(false);
        return true;
    }

    /**
     * 删除client
     *
     * @return always true
     */
    public boolean closeSentry() {
        // This stops the thread, then subtracts this content's collector count from the shared
        // curve total, then removes the cache entry so a later factory call with the same name
        // creates a new client.
        collectThread.stop();
        content.beRemove();
        appnameCache.remove(appName);
        return true;
    }

    /**
     * 清理一条曲线
     *
     * @param metric 名字
     * @param tags   tag
     * @param type   类型
     */
    public void clearCollector(String metric, Map<String, String> tags, CollectorType type) {
        // The name goes through the same appname prefixing as getCollector (isRaw false), so clear
        // with the metric as it was passed to getCollector.
        content.clearCollector(metric, tags, appName, type, false);
    }

    /**
     * 获取一个曲线收集者
     *
     * @param metric    名字
     * @param tags      tag
     * @param timeslice 时间片
     * @param type      类型
     * @return 曲线收集者 或者 null
     */
    public Collector getCollector(String metric, Map<String, String> tags, long timeslice, CollectorType type) {
        return content.getCollector(metric, tags, timeslice, appName, type, false);
    }

    /**
     * 支持相同统计key， 不同类型的收集器， 由于key中添加了类型的str， 会导致相同遗产key， 但是类型不同 用户无法看出，建议KEY重命名
     *
     * @param metric    名字
     * @param tags      tag
     * @param timeslice 时间片
     * @param type      类型
     * @return 曲线收集者 或者 null
     */
    public Collector getCollectorWithType(String metric, Map<String, String> tags, long timeslice, CollectorType type) {
        // A dot and the type's string form are appended to the metric, so the same metric and tags
        // under two types become two distinct names, each then prefixed with the app name.
        return getCollector(metric + "." + String.valueOf(type), tags, timeslice, type);
    }

    /**
     * 获取rawcollector, 名字不会自动加上appname前缀
     *
     * @param metric    名字
     * @param tags      tag
     * @param timeslice 时间片
     * @param type      类型
     * @return 返回可能为null
     */
    public Collector getRawCollector(String metric, Map<String, String> tags, long timeslice, CollectorType type) {
        // With isRaw true the metric is keyed exactly as given, with no appname prefix added.
        return content.getCollector(metric, tags, timeslice, appName, type, true);
    }

    public int getCurveCnt() {
        // This counts only this client's collectors, not the global total kept in
        // CollectorContent.
        return content.getCollectObjCnt();
    }

    public static void sentryAlarm(String object, String title, String message, AlarmType type) {
        Alarm.getInstance().sentryAlarm(object, title, message, type);
    }

    public static void closeAlarm() {

    }

    /**
     * 清理所有有资源
     * 此函数应该只在单例client的情况下才会调用，否则会有一些情况会产生意想不到的结果
     */
    public static void closeAllClient() {
        // 删除appname
        for (Map.Entry<String, SentryClient> item : appnameCache.entrySet()) {
            // closeSentry removes the entry being iterated, which ConcurrentHashMap iteration
            // allows without a ConcurrentModificationException.
            item.getValue().closeSentry();
        }
        // 删除公共应用部分
        CommonResource.getInstance().closeStaticResource();
    }

    public static String getVersion() {
        return Version.getVersion();
    }

    public static void setCurveUpperLimit(int limit) {
        // The limit is shared by all clients and is checked only when a new collector would be
        // created; existing collectors stay even above a lowered limit.
        CollectorContent.setCurveCnt(limit);
    }

    public static void setDpointQueueSize(int size) {
        CollectorContent.setDpointQueueSize(size);
    }

    public static void setSendThreadCnt(int cnt) {
        // Zero or negative counts are ignored, and the previous value stays.
        if (cnt <= 0) {
            return;
        }
        CollectorContent.setSendThreadCnt(cnt);
    }

    public static boolean getAutoSwitch() {
        return autoSwitch.get();
    }

    public static Map<String, Integer> getClientCurveCntPerClient() {
        Map<String, Integer> cntMap = new HashMap<String, Integer>();
        for (Map.Entry<String, SentryClient> item : appnameCache.entrySet()) {
            // Builds a snapshot of collector counts per app name; a client created or closed while
            // the loop runs may or may not appear in it.
            cntMap.put(item.getKey(), item.getValue().getCurveCnt());
        }

        return cntMap;
    }
}
