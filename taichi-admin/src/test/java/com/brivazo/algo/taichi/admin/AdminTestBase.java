/*
 * Base for Spring Boot tests of the admin on a random port. Before the context starts,
 * adminProperties starts an in-JVM ZooKeeper, drops and recreates an empty database, and points
 * the datasource and the ZooKeeper host at them. spring.sql.init.mode always makes Spring run its
 * SQL init scripts on that database. post, get and publish wrap TestRestTemplate and parse each
 * answer with fastjson, and row picks one row out of a list answer.
 */
package com.brivazo.algo.taichi.admin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The admin on a random port, on a fresh MariaDB database loaded from the shipped schema.sql and
 * on an in-JVM ZooKeeper.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class AdminTestBase {

    /**
     * Static because the DynamicPropertySource method is static. It is closed once all of a
     * class's tests have run.
     */
    static TestingServer zk;

    @Autowired
    TestRestTemplate rest;

    @DynamicPropertySource
    static void adminProperties(DynamicPropertyRegistry registry) throws Exception {
        // true starts the server at once, on a free port.
        zk = new TestingServer(true);
        String db = "taichi_admin_test";
        // Connects with no database selected, so it can drop and recreate the test database and
        // every run starts from empty tables.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + db);
            s.execute("CREATE DATABASE " + db);
        }
        // Points the datasource at the new database, with serverTimezone UTC.
        registry.add("spring.datasource.url", () -> "jdbc:mysql://127.0.0.1:3306/" + db + "?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC");
        registry.add("spring.sql.init.mode", () -> "always");
        // A supplier, so the connect string is read when the property is resolved.
        registry.add("taichi.zookeeper.host", zk::getConnectString);
    }

    @AfterAll
    static void stopZk() throws Exception {
        zk.close();
    }

    JSONObject post(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is serialized by fastjson and sent as JSON text. The answer is read as a String
        // and parsed, so a non-JSON answer fails here.
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(JSON.toJSONString(body), headers), String.class));
    }

    JSONObject get(String path) {
        return JSON.parseObject(rest.getForObject(path, String.class));
    }

    JSONObject publish(String path, String status, String action, Object... ids) {
        // A publish request carries the current status, the action, the id list and a comment.
        // With no ids the list is empty.
        return post(path, new JSONObject().fluentPut("status", status).fluentPut("action", action)
                .fluentPut("ids", Arrays.asList(ids)).fluentPut("comment", "test"));
    }

    /**
     * The row of a getAll/listExpt answer whose name field has the value.
     */
    static JSONObject row(JSONObject response, String field, String value) {
        // Matches on any given field and returns the first matching row. If none matches, an
        // AssertionError shows the whole answer.
        JSONArray rows = response.getJSONObject("data").getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            if (value.equals(rows.getJSONObject(i).getString(field))) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("no row " + field + "=" + value + " in " + response);
    }
}
