/*
 * Starts the Faiss HTTP stub on the port of faiss.search.url with a four-vector index named
 * "items", runs one k-nearest query through FaissClient.getInstance(), and stops the server in
 * finally.
 */
package com.brivazo.algo.taichi.sdk.component.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.sdk.entity.FaissParam;
import com.brivazo.algo.taichi.stubs.faiss.FaissStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * FaissClient against the Faiss stand-in on the configured port.
 */
class FaissClientTest {

    @Test
    void queryReturnsNearestIdsWithDistances() throws Exception {
        // The port comes from the same configured URL the client uses, so client and server meet.
        int port = URI.create(ConfigManager.getSystemConfiguration().getString("faiss.search.url")).getPort();
        HttpServer server = FaissStubServer.start(port, Map.of("items",
                FaissStubServer.readIndex(new StringReader("1 0,0\n2 3,4\n3 1,1\n4 10,10\n"))));
        try {
            FaissParam param = new FaissParam();
            param.setIndex("items");
            param.setK(2);
            // Squared distances from [1, 2]: id 3 (1,1) gives 1, id 1 (0,0) gives 5, id 2 (3,4)
            // gives 8, id 4 gives 145; so k = 2 returns 3 then 1 with 1.0 and 5.0.
            param.setVector(List.of(1.0, 2.0));
            // FaissValue is package-private: read the result through its JSON view
            JSONObject value = ((JSONObject) JSON.toJSON(FaissClient.getInstance().query(param))).getJSONObject("data");
            assertEquals(List.of(3L, 1L), value.getJSONArray("indices").toJavaList(Long.class));
            assertEquals(List.of(1.0, 5.0), value.getJSONArray("distances").toJavaList(Double.class));
        } finally {
            // stop(0) in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
