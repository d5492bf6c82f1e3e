/*
 * With no subscriber node in the cluster, adding a solution still succeeds, but publishing it
 * edit→pre answers -1 with the fixed prefix and the reason that no target node was found, and the
 * row stays in edit.
 */
package com.brivazo.algo.taichi.admin;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The admin alone in the cluster (role admin): no node of role pre-server answers.
 */
class NoServerNodeTest extends AdminTestBase {

    @Test
    void publishWithoutServerNodeFailsWithReason() {
        assertEquals(0, post("/api/solution/add", new JSONObject().fluentPut("name", "lonely").fluentPut("config", "{}")).getIntValue("status"));
        int id = row(get("/api/solution/getAll"), "name", "lonely").getIntValue("id");

        // The same request that succeeds in AdminPublishTest, where a pre-server node answers.
        JSONObject ret = publish("/api/solution/publish", "edit", "pre", id);

        assertEquals(-1, ret.getIntValue("status"));
        assertEquals("发布失败。can't find any target service nodes", ret.getString("msg"));
        assertEquals("edit", row(get("/api/solution/getAll"), "name", "lonely").getString("status"));
    }
}
