/*
 * Resolves tree tag ids to names, and parent tag ids to their children's names, by reading through
 * a cache. Each lookup first asks the shared cache service under a key prefix. It then queries the
 * treetag table over one pooled MySQL connection for the misses only, writes what it found back to
 * the cache with a 3600 expiry, and merges both into the result. The service is an eagerly created
 * singleton whose cache and MySQL clients are fetched when the class loads. Any database trouble
 * leaves the caller with only the cache hits.
 */
package com.brivazo.algo.taichi.sdk.component.mysql;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.cache.CacheService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeTagService {

    private static final Logger log = LoggerFactory.getLogger(TreeTagService.class);

    /**
     * Fetched once at class load. The MySQL client must be initialized before the first cache miss
     * reaches getConnection.
     */
    public static final CacheService cacheService = TaichiComponents.getDefaultCacheService();
    public static final MySQLClient mysqlClient = TaichiComponents.getMySQLClient();

    /**
     * Prefixes passed to the cache service, which keep id->name entries apart from
     * parentId->children entries.
     */
    public static final String TREE_TAG_KEY = "treeTag-";
    public static final String TREE_TAG_CHILD_KEY = "treeTagChd-";

    private static final TreeTagService instance = new TreeTagService();

    private TreeTagService() {
    }

    public static TreeTagService getInstance() {
        return instance;
    }

    /**
     * 树形标签：根据id查询name
     *
     * @param ids
     * @return id->name
     */
    public Map<Long, String> getTreeTagByIds(List<Long> ids) {
        // Null or empty input returns an empty map without touching the cache.
        if (CollectionUtils.isEmpty(ids)) {
            return new HashMap<>(0);
        }
        Map<Long, String> ret = new HashMap<>();
        List<String> allIds = ids.stream().map(Object::toString).collect(Collectors.toList());
        // The loop below treats a null value as a miss, so a requested id that is absent from this
        // map is neither returned nor queried.
        Map<String, String> cachedValue = cacheService.syncMGet(allIds, TREE_TAG_KEY);

        List<String> noCacheIds = new ArrayList<>();
        cachedValue.forEach((key, value) -> {
            if (value == null) {
                noCacheIds.add(key);
            } else {
                ret.put(Long.parseLong(key), value);
            }
        });
        if (noCacheIds.size() == 0) {
            return ret;
        }
        //对于缓存中不存在的id查询数据库
        Map<Long, String> data = new HashMap<>();
        Map<String, String> needCache = new HashMap<>();
        // With no connection available, only the cache hits are returned and the misses stay
        // uncached.
        Connection connection = mysqlClient.getConnection();
        if (null == connection) {
            return ret;
        }
        try {
            Statement statement = connection.createStatement();
            StringBuilder sb = new StringBuilder("select `id`,`name` from treetag where `id` in ( ");
            for (String id : noCacheIds) {
                sb.append(id);
                sb.append(",");
            }
            // Drops the trailing comma, which always exists because noCacheIds is non-empty here.
            // Misses 7 and 9 produce "in ( 7,9 )".
            sb.deleteCharAt(sb.length() - 1);
            // Soft-deleted rows are excluded and at most 1000 rows come back. An id with no live
            // row is absent from the result and is not cached, so it goes to the database again on
            // the next call.
            sb.append(" ) and `isDeleted` = 0 limit 0,1000");
            System.out.println(sb.toString());
            ResultSet resultSet = statement.executeQuery(sb.toString());
            while (resultSet.next()) {
                long id = resultSet.getLong("id");
                String name = resultSet.getString("name");
                data.put(id, name);
                needCache.put(String.valueOf(id), name);
            }

            // Runs only after the whole result set has been read. An SQLException anywhere in the
            // try skips both the cache write and the merge, so only the cache hits are returned.
            cacheService.syncMSetExpire(needCache, 3600, TREE_TAG_KEY);
            ret.putAll(data);
        } catch (SQLException e) {
            log.warn("查询标签时发生sql异常:{}", e.getMessage(), e);
        } finally {
            // Reached on every path past the null check, so the connection always goes back to the
            // pool.
            try {
                connection.close();
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 根据父标签id查询所有孩子的名字
     *
     * @param parentIds
     * @return parentId->name list
     */
    public Map<Long, List<String>> getTreeTagByParentId(List<Long> parentIds) {
        // Same read-through flow as getTreeTagByIds, but keyed by parent id. Each cached value
        // holds the children's names joined with commas.
        if (CollectionUtils.isEmpty(parentIds)) {
            return new HashMap<>(0);
        }
        Map<Long, List<String>> ret = new HashMap<>();
        List<String> allIds = parentIds.stream().map(Object::toString).collect(Collectors.toList());
        Map<String, String> cachedValue = cacheService.syncMGet(allIds, TREE_TAG_CHILD_KEY);

        List<String> noCacheIds = new ArrayList<>();
        cachedValue.forEach((key, value) -> {
            if (value == null) {
                noCacheIds.add(key);
            } else {
                // Splitting restores the list written at the cache-write step. Children x and y
                // are cached as "x,y" and come back as [x, y].
                ret.put((Long.parseLong(key)), Arrays.asList(value.split(",")));
            }
        });
        if (noCacheIds.size() == 0) {
            return ret;
        }

        //对于缓存中不存在的id查询数据库
        Map<Long, List<String>> data = new HashMap<>();
        Map<String, String> needCache = new HashMap<>();
        Connection connection = mysqlClient.getConnection();
        if (null == connection) {
            return ret;
        }
        try {
            Statement statement = connection.createStatement();
            StringBuilder sb = new StringBuilder("select `parentId`,`name` from treetag where `parentId` in ( ");
            for (String id : noCacheIds) {
                sb.append(id);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            // Allows at most 10000 child rows in total across all queried parents.
            sb.append(" ) and `isDeleted` = 0 limit 0,10000");
            System.out.println(sb.toString());
            ResultSet resultSet = statement.executeQuery(sb.toString());
            while (resultSet.next()) {
                long parentId = resultSet.getLong("parentId");
                String name = resultSet.getString("name");
                // Groups rows by parent. A parent with no live children gets no entry, is not
                // cached, and is missing from the result.
                List<String> tags = data.computeIfAbsent(parentId, key -> new ArrayList<>());
                tags.add(name);
            }
            // Joins each parent's names with commas so the list fits the cache, which stores
            // strings.
            data.forEach((k, v) -> {
                needCache.put(k.toString(), String.join(",", v));
            });

            cacheService.syncMSetExpire(needCache, 3600, TREE_TAG_CHILD_KEY);
            ret.putAll(data);
        } catch (SQLException e) {
            log.warn("查询标签时发生sql异常:{}", e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }
        return ret;
    }
}
