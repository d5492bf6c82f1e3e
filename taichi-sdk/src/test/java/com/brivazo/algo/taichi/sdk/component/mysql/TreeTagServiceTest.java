/*
 * Checks TreeTagService lookups by id and by parent id against a MariaDB treetag table that gets
 * four rows per run, and that the answers are cached in Redis. Each test reads, renames a row
 * directly in the database, then reads again; an unchanged answer shows the second read came from
 * the cache. The last test closes the connection pool under the SDK's MySQLClient to show that
 * cached answers still come back, then calls init on the client in a finally block.
 */
package com.brivazo.algo.taichi.sdk.component.mysql;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.zaxxer.hikari.HikariDataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tree tags from the MariaDB of the mysql.* settings (database taichi, table from the shipped
 * schema file), cached in the Redis of the redis.* settings.
 */
class TreeTagServiceTest {

    /**
     * Ids are made unique per run, so names cached by an earlier run never answer.
     */
    private static final long BASE = System.currentTimeMillis() * 10;

    @BeforeAll
    static void createTable() throws Exception {
        String schema;
        // The schema is read from a classpath resource and later executed as one statement string.
        try (InputStream in = TreeTagService.class.getResourceAsStream("/sql/treetag.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection connection = TaichiComponents.getMySQLClient().getConnection();
             Statement statement = connection.createStatement();
             PreparedStatement insert = connection.prepareStatement(
                     "insert into treetag (`id`, `parentId`, `name`, `isDeleted`) values (?, ?, ?, ?)")) {
            statement.execute(schema);
            // BASE+1 is a root (parent 0) with live children BASE+2 and BASE+3; BASE+4 is a child
            // marked isDeleted = 1.
            Object[][] rows = {
                    {BASE + 1, 0L, "clothing", 0},
                    {BASE + 2, BASE + 1, "dresses", 0},
                    {BASE + 3, BASE + 1, "coats", 0},
                    {BASE + 4, BASE + 1, "hats", 1},
            };
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // JDBC parameter indexes start at 1, so array slot i binds to parameter i + 1.
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
    }

    /**
     * Writes straight to the table, going around the service and its cache.
     */
    private static void rename(long id, String name) throws Exception {
        try (Connection connection = TaichiComponents.getMySQLClient().getConnection();
             PreparedStatement update = connection.prepareStatement("update treetag set `name` = ? where `id` = ?")) {
            update.setString(1, name);
            update.setLong(2, id);
            update.executeUpdate();
        }
    }

    @Test
    void namesByIdLeaveOutDeletedRowsAndComeFromRedisTheSecondTime() throws Exception {
        TreeTagService service = TaichiComponents.getTreeTagService();
        // BASE+4 is deleted and BASE+9 has no row; both are left out of the result rather than
        // mapped to null.
        List<Long> ids = Arrays.asList(BASE + 1, BASE + 2, BASE + 4, BASE + 9);
        assertEquals(Map.of(BASE + 1, "clothing", BASE + 2, "dresses"), service.getTreeTagByIds(ids));

        rename(BASE + 1, "apparel");
        // The old name "clothing" still comes back after the rename, so this answer came from
        // Redis.
        assertEquals(Map.of(BASE + 1, "clothing", BASE + 2, "dresses"), service.getTreeTagByIds(ids));
    }

    @Test
    void childNamesByParentLeaveOutDeletedRowsAndComeFromRedisTheSecondTime() throws Exception {
        TreeTagService service = TaichiComponents.getTreeTagService();
        List<Long> parents = Arrays.asList(BASE + 1, BASE + 2);
        Map<Long, List<String>> children = service.getTreeTagByParentId(parents);
        // Only BASE+1 has live children, so BASE+2 has no entry; names are sorted because their
        // order is not fixed.
        assertEquals(1, children.size());
        assertEquals(Arrays.asList("coats", "dresses"), children.get(BASE + 1).stream().sorted().collect(Collectors.toList()));

        rename(BASE + 3, "jackets");
        assertEquals(children, service.getTreeTagByParentId(parents));
    }

    @Test
    void cachedNamesAreReturnedWhenThePoolHandsOutNoConnection() throws Exception {
        TreeTagService service = TaichiComponents.getTreeTagService();
        List<Long> ids = Arrays.asList(BASE + 2, BASE + 9);
        // These first calls fill the cache before the pool is closed.
        Map<Long, String> names = service.getTreeTagByIds(ids);
        List<Long> parents = Arrays.asList(BASE + 1, BASE + 9);
        Map<Long, List<String>> children = service.getTreeTagByParentId(parents);

        // Reflection reaches the private dataSource field; closing the Hikari pool stops it from
        // handing out connections.
        Field dataSource = MySQLClient.class.getDeclaredField("dataSource");
        dataSource.setAccessible(true);
        ((HikariDataSource) dataSource.get(TaichiComponents.getMySQLClient())).close();
        try {
            assertEquals(names, service.getTreeTagByIds(ids));
            assertEquals(children, service.getTreeTagByParentId(parents));
        } finally {
            // Runs in finally so it happens whether or not the assertions pass, leaving the shared
            // client for tests that run after.
            TaichiComponents.getMySQLClient().init();
        }
    }
}
