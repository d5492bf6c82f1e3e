/*
 * Checks RemotePredictClient's GPU and ses3 predict calls against local HTTP servers bound to the
 * ports of gpu.predict.url and ses3.predict.url. The first test serves a logistic model "ctr"
 * through PredictStubServer and compares the scores with sigmoid values computed here. The second
 * uses a hand-written server whose answer changes when the request path contains "/empty/" or
 * "/slow/", reached through those model names, to show how ses3 results report an empty model
 * name, a failed answer, an empty body and a timeout. Each server is stopped in finally so the
 * port is free for the next test.
 */
package com.brivazo.algo.taichi.sdk.component.remote;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.sdk.entity.PredictParam;
import com.brivazo.algo.taichi.sdk.entity.PredictResult;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictParam;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictResult;
import com.brivazo.algo.taichi.stubs.predict.PredictStubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RemotePredictClient against the model-serving stand-in on the configured port.
 */
class RemotePredictClientTest {

    /**
     * Score is sigmoid(bias + Σ weight · feature) over the named features.
     */
    private static final JSONObject MODELS = JSONObject.parseObject(
            "{\"ctr\": {\"bias\": -1.0, \"weights\": {\"price\": -0.01, \"clicks\": 0.3}}}");

    private final RemotePredictClient client = RemotePredictClient.getInstance();

    /**
     * The server binds to the port of the same configured URL the client calls.
     */
    private static int port(String key) {
        return URI.create(ConfigManager.getSystemConfiguration().getString(key)).getPort();
    }

    private static double sigmoid(double z) {
        return 1 / (1 + Math.exp(-z));
    }

    private static Ses3PredictParam ses3Param(String modelName) {
        Ses3PredictParam param = new Ses3PredictParam();
        param.setModelName(modelName);
        param.setRequest(Map.of("instances", List.of(Map.of("price", 100, "clicks", 3))));
        return param;
    }

    @Test
    void gpuAndSes3PredictScoreTheSentInstances() throws Exception {
        HttpServer server = PredictStubServer.start(port("gpu.predict.url"), MODELS);
        try {
            PredictParam param = new PredictParam();
            param.setModelName("ctr");
            param.setInstances(List.of(Map.<String, Object>of("price", 100, "clicks", 3), Map.<String, Object>of("clicks", 1)));
            PredictResult gpu = client.gpuPredict(param);
            // First instance: −1 − 0.01·100 + 0.3·3 = −1.1; the second has no price, so only −1 +
            // 0.3·1 = −0.7, meaning a missing feature adds nothing.
            assertEquals(sigmoid(-1 - 1 + 0.9), gpu.getPredictions().get(0), 1e-9);
            assertEquals(sigmoid(-1 + 0.3), gpu.getPredictions().get(1), 1e-9);

            // Both overloads, with the default timeout and with 2000 ms, must answer alike; status
            // 0 marks success.
            for (Ses3PredictResult ses3 : List.of(client.ses3Predict(ses3Param("ctr")), client.ses3Predict(ses3Param("ctr"), 2000))) {
                assertEquals(0, ses3.getResponseHeader().getIntValue("status"));
                assertEquals(sigmoid(-1 - 1 + 0.9), ses3.getResponse().getJSONArray("predictions").getDoubleValue(0), 1e-9);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    void ses3PredictSetsStatusOnEmptyModelFailedAnswerAndTimeout() throws Exception {
        // no model name: nothing is sent, the reason is in response.msg
        for (Ses3PredictResult empty : List.of(client.ses3Predict(ses3Param("")), client.ses3Predict(null, 100))) {
            assertEquals("modelName is empty", empty.getResponse().getString("msg"));
            assertNull(empty.getResponseHeader().get("status"));
        }

        // a server that answers httpRequestSuccess:false, an empty body, or too late
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port("ses3.predict.url")), 0);
        // A cached pool lets the sleeping /slow/ handler run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().contains("/slow/")) {
                try {
                    // 1500 ms is well beyond the 300 ms timeout used below.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = "{\"httpRequestSuccess\":false,\"httpRequestFailedMsg\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().contains("/empty/")) {
                body = new byte[0];
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A success-false answer gives status 1, with httpRequestFailedMsg copied into
            // errorInfo.
            Ses3PredictResult failed = client.ses3Predict(ses3Param("ctr"), 1000);
            assertEquals(1, failed.getResponseHeader().getIntValue("status"));
            assertEquals("busy", failed.getResponseHeader().getString("errorInfo"));

            // An empty body also yields status 1.
            assertEquals(1, client.ses3Predict(ses3Param("empty"), 1000).getResponseHeader().getIntValue("status"));

            // With 300 ms against a 1500 ms delay the call times out, and errorInfo starts with
            // "request failed".
            Ses3PredictResult late = client.ses3Predict(ses3Param("slow"), 300);
            assertEquals(1, late.getResponseHeader().getIntValue("status"));
            assertTrue(late.getResponseHeader().getString("errorInfo").startsWith("request failed"),
                    late.getResponseHeader().getString("errorInfo"));
        } finally {
            server.stop(0);
        }
    }
}
