/*
 * Reads and writes simple record lists in the default CacheService under keys built at three
 * levels. The user level uses uid or did plus key, the scene level adds the request code, and the
 * context level also adds the session client id. The filter operators use it: records written by
 * FilterWriteOperator are read back with getBackendFilteredRecord. putHistoryItemId and
 * getHistoryItemId pass the result between operators of one request through an operator param.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.cache.CacheService;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheTool {


    private static final Logger log = LoggerFactory.getLogger(CacheTool.class);

    /**
     * Operator param name under which the records read from the cache are shared within one
     * request.
     */
    public static final String USER_HISTORY_CACHE_KEY = "_tc-filter-key_";
    private static final CacheService cacheService = TaichiComponents.getDefaultCacheService();

    public static List<String> getBackendFilteredRecord(TaichiContext taichiContext, String level, String key) {
        List<String> cacheData = null;
        // Used as the lookup key when level matches none of user, scene and context.
        String innerKey = "unknow";
        if(level.equals("user")) {
            innerKey = userLevelKey(taichiContext, key);
        }

        if(level.equals("scene")) {
            innerKey = sceneLevelKey(taichiContext, key);
        }

        if(level.equals("context")) {
            innerKey = contextLevelKey(taichiContext, key);
        }

        cacheData = cacheService.getSimpleRecord(innerKey);
        // In debug mode the records are logged under a name that includes the full cache key, so
        // what was read can be matched to what was written.
        if(taichiContext.isDebugMode()) {
            taichiContext.debugInfo("_tc-filter-key_("+innerKey+")",
                    cacheData);
        }
        return cacheData;
    }
    /**
     * 获取某个上下文中需要过滤的itemid
     * @param context
     * @return
     */
    public static List<String> getHistoryItemId(TaichiContext context) {
        // When nothing was put for this request, an empty list is returned, so callers need no
        // null check.
        List<String> optional = context.getOperatorParamOptional(USER_HISTORY_CACHE_KEY);
        if(optional == null) {
            return new ArrayList<>(0);
        }
        return optional;
    }

    public static void putHistoryItemId(TaichiContext context, List<String> cacheData) {
        // Wrapping makes the shared list read-only for later operators; getHistoryItemId hands out
        // this same view.
        context.putOperatorParam(USER_HISTORY_CACHE_KEY, Collections.unmodifiableList(cacheData));
    }

    /**
     * 增加一个用户上下文级别的记录，记录用户多次获取结果之间的一些行为；
     *
     *
     * @param context  上下文
     * @param key 不同场景下维护不同的key
     * @param records
     * @return
     */
    public static boolean addSimpleContextLevelRecord(TaichiContext context, String key, List<String> records) {
        // The defaults are capacity 1000 and expires 30 * 60 = 1800, the same as the scene level;
        // the user level uses 3000 and 3600.
        return addSimpleContextLevelRecord(context, key,  records, 1000, 30 * 60);
    }

    /**
     * The add and get methods of one level build their key the same way. A list written with a key
     * is therefore read back only with that key at that level.
     */
    public static boolean addSimpleContextLevelRecord(TaichiContext context, String key, List<String> records, int capacity, int expires) {
        String innerKey = contextLevelKey(context, key);
        return cacheService.addSimpleRecord(innerKey, records, capacity, expires);
    }

    public static List<String> getSimpleContextLevelRecord(TaichiContext context,String key) {
        String innerKey = contextLevelKey(context, key);
        return cacheService.getSimpleRecord(innerKey);
    }

    public static boolean addSimpleSceneLevelRecord(TaichiContext context, String key, List<String> records) {
        return addSimpleSceneLevelRecord(context, key, records, 1000, 30 * 60);
    }

    public static boolean addSimpleSceneLevelRecord(TaichiContext context, String key, List<String> records, int capacity, int expires) {
        String innerKey = sceneLevelKey(context, key);
        return cacheService.addSimpleRecord(innerKey, records, capacity, expires);
    }

    public static List<String> getSimpleSceneLevelRecord(TaichiContext context,String key) {
        String innerKey = sceneLevelKey(context, key);
        return cacheService.getSimpleRecord(innerKey);
    }

    public static boolean addSimpleUserLevelRecord(TaichiContext context, String key, List<String> records) {
        return addSimpleUserLevelRecord(context, key, records, 3000, 60 * 60);
    }

    public static boolean addSimpleUserLevelRecord(TaichiContext context, String key, List<String> records, int capacity, int expires) {
        String innerKey = userLevelKey(context, key);
        return cacheService.addSimpleRecord(innerKey, records, capacity, expires);
    }

    public static List<String> getSimpleUserLevelRecord(TaichiContext context,String key) {
        String innerKey = userLevelKey(context, key);
        return cacheService.getSimpleRecord(innerKey);
    }

    private static String contextLevelKey(TaichiContext context, String key) {
        // Example: uid u1, code home, key tradeItemId and session s9 give u1_home_tradeItemId_s9.
        // The scene key stops before the session, giving u1_home_tradeItemId, and the user key is
        // u1_tradeItemId.
        String uid_did = context.getTaichiParam().uidOrDid();
        String scene = context.getTaichiParam().getCode();
        String sessionId = context.getTaichiParam().getSessionClientId();
        // A missing uid or did, code or key throws instead of falling back, so the key never lacks
        // one of these three parts.
        if (StringUtils.isEmpty(uid_did)) {
            throw new RuntimeException("缺失必须的缓存参数！uid or did为空！");
        }
        if (StringUtils.isEmpty(scene)) {
            throw new RuntimeException("缺失必须的缓存参数! code为空！");
        }
        if (StringUtils.isEmpty(key)) {
            throw new RuntimeException("缺失必须的缓存参数! key为空！");
        }
        return uid_did + "_" + scene + "_" + key + "_" + sessionId;
    }
    private static String sceneLevelKey(TaichiContext context, String key) {
        String uid_did = context.getTaichiParam().uidOrDid();
        String scene = context.getTaichiParam().getCode();
        if (StringUtils.isEmpty(uid_did)) {
            throw new RuntimeException("缺失必须的缓存参数！uid or did为空！");
        }
        if (StringUtils.isEmpty(scene)) {
            throw new RuntimeException("缺失必须的缓存参数! code为空！");
        }
        if (StringUtils.isEmpty(key)) {
            throw new RuntimeException("缺失必须的缓存参数! key为空！");
        }
        return uid_did + "_" + scene + "_" + key ;
    }

    private static String userLevelKey(TaichiContext context, String key) {
        // Only the uid or did is checked here; the key is appended as given.
        String uid_did = context.getTaichiParam().uidOrDid();
        if (StringUtils.isEmpty(uid_did)) {
            throw new RuntimeException("缺失必须的缓存参数！uid or did为空！");
        }
        return uid_did + "_" + key ;
    }


}
