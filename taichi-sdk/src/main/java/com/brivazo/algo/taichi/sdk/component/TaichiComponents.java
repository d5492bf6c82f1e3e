/*
 * Holds one shared instance of each SDK component in static fields and hands them out through
 * static getters. The static block builds these instances the first time the class is used, then
 * calls initialize to register the default cache and start the MySQL client. Caches are kept per
 * configuration in a concurrent map: getCacheService creates one on first request and returns that
 * same instance afterwards. TreeTagService and FaissClient are not held here; their getters call
 * those classes' own getInstance on each call.
 */
package com.brivazo.algo.taichi.sdk.component;

import com.brivazo.algo.taichi.sdk.component.acm.AcmComponent;
import com.brivazo.algo.taichi.sdk.component.adjuster.BizAdjuster;
import com.brivazo.algo.taichi.sdk.component.cache.CacheConfigure;
import com.brivazo.algo.taichi.sdk.component.cache.CacheService;
import com.brivazo.algo.taichi.sdk.component.elasticsearch.EsSearchClient;
import com.brivazo.algo.taichi.sdk.component.model.ModelManager;
import com.brivazo.algo.taichi.sdk.component.mysql.MySQLClient;
import com.brivazo.algo.taichi.sdk.component.mysql.TreeTagService;
import com.brivazo.algo.taichi.sdk.component.remote.FaissClient;
import com.brivazo.algo.taichi.sdk.component.remote.RemotePredictClient;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 太极组件加载管理类
 */
@Slf4j
public class TaichiComponents {

    /**
     * 实例es多数据源的 readClient
     */
    private static EsSearchClient esSearchClient;

    /**
     * 缓存实例服务map
     */
    private static Map<CacheConfigure, CacheService> cacheServiceMap;

    /**
     * 单机调节类的实例
     */
    private static final BizAdjuster bizAdjuster;

    /**
     * 为调试提供debug框架，并发聚合查询框架
     */
    private static final Scatter scatter;

    private static AcmComponent acmComponent;

    private static ModelManager modelManager;

    /**
     * 远程调用predict
     */
    private static RemotePredictClient predictClient;

    private static MySQLClient mySQLClient;

    static {
        esSearchClient = new EsSearchClient();
        // The map is concurrent because getCacheService may insert from several threads at once,
        // and computeIfAbsent on a ConcurrentHashMap builds each configuration's service at most
        // once.
        cacheServiceMap = new ConcurrentHashMap<>();
        bizAdjuster = new BizAdjuster();
        scatter = new Scatter();
        acmComponent = new AcmComponent();
        modelManager = new ModelManager();
        predictClient = RemotePredictClient.getInstance();
        // initialize is called after this assignment because it uses mySQLClient.init and would
        // otherwise see a null field.
        mySQLClient = new MySQLClient();
        // 默认缓存与 mysql client 初始化
        initialize();
    }

    /**
     * 返回 esStream 测试客户端
     *
     * @return EsSearchClient
     */
    public static EsSearchClient getEsSearchClient() {
        return esSearchClient;
    }

    /**
     * 返回本地默认的缓存mem
     *
     * @return ServiceCache
     */
    public static CacheService getDefaultCacheService() {
        // initialize puts this entry. If the CacheService constructor threw there, this returns
        // null until getCacheService(CacheConfigure.DEFAULT) creates one.
        return cacheServiceMap.get(CacheConfigure.DEFAULT);
    }

    /**
     * 返回一个自定义配置的缓存client
     *
     * @param configure
     * @return
     */
    public static CacheService getCacheService(CacheConfigure configure) {
        // CacheConfigure is the key, so configures that are equal under its equals and hashCode
        // share one CacheService; the constructor runs only for a new key.
        return cacheServiceMap.computeIfAbsent(configure, CacheService::new);
    }

    /**
     * debug并行查询框架
     *
     * @return group
     */
    public static Scatter getScatter() {
        return scatter;
    }

    /**
     * 返回public范围的bizAdjuster
     *
     * @return BizAdjuster
     */
    public static BizAdjuster getBizAdjuster() {
        return bizAdjuster;
    }

    /**
     * 获取acm组件
     *
     * @return AcmComponent
     */
    public static AcmComponent getAcmComponent() {
        return acmComponent;
    }

    /**
     * 获取MySQLClient
     *
     * @return MySQLClient
     */
    public static MySQLClient getMySQLClient() {
        return mySQLClient;
    }

    /**
     * 获得TreeTagService实例
     */
    public static TreeTagService getTreeTagService() {
        return TreeTagService.getInstance();
    }

    /**
     * 获取模型组件
     *
     * @return ModelManager
     */
    public static ModelManager getModelManager() {
        return modelManager;
    }

    /**
     * 调用predict接口
     *
     * @return
     */
    public static RemotePredictClient getRemotePredictClient() {
        return predictClient;
    }

    public static FaissClient getFaissClient() {
        return FaissClient.getInstance();
    }

    /**
     * 全局预热部分组件
     */
    @SuppressWarnings({"squid:S1192", "squid:MethodCyclomaticComplexity", "squid:S3776"})
    public static void initialize() {
        // Both steps share one try, so an exception from the cache constructor skips
        // mySQLClient.init. Failures are only logged, never rethrown, so the static block that
        // calls this still completes.
        try {
            // A repeated call replaces the DEFAULT entry with a new CacheService instead of
            // keeping the existing one.
            cacheServiceMap.put(CacheConfigure.DEFAULT, new CacheService(CacheConfigure.DEFAULT));
            mySQLClient.init();
        } catch (Exception e) {
            log.error("initialize Components failed", e);
        }
    }
}
