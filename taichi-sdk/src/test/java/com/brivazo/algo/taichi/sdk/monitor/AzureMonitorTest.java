/*
 * Starts a local ingestion server on the port named in ApplicationInsights.xml, sends RT, QPS and
 * ERROR values through AzureMonitor for one unique scene, and polls what the server received until
 * the four aggregated metrics appear. The expected values show the aggregation within a time
 * slice: RT values become a mean plus a max, while counts are summed.
 */
package com.brivazo.algo.taichi.sdk.monitor;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.enums.MetricBizType;
import com.brivazo.algo.taichi.sdk.enums.MetricEnums;
import com.brivazo.algo.taichi.stubs.appinsights.AppInsightsStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The test JVM runs with current.active.env=online (see the module's surefire settings), as an
 * online server does, so AzureMonitor reports through the sentry client.
 */
class AzureMonitorTest {

    private static int ingestionPort() throws Exception {
        // The port comes from the EndpointAddress in the classpath's ApplicationInsights.xml, so
        // the server listens exactly where the SDK sends.
        try (InputStream in = AzureMonitorTest.class.getResourceAsStream("/ApplicationInsights.xml")) {
            Matcher matcher = Pattern.compile("<EndpointAddress>(.*)</EndpointAddress>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(matcher.find());
            return URI.create(matcher.group(1)).getPort();
        }
    }

    @Test
    void putsAreAggregatedPerTimeSliceAndReachTheIngestionEndpoint() throws Exception {
        // Server threads append while the test reads, so the list is synchronized and its
        // iteration below also locks it, as Collections.synchronizedList requires.
        List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = AppInsightsStubServer.start(ingestionPort(), received);
        try {
            AzureMonitor monitor = AzureMonitor.getInstance();
            // A nanoTime suffix keeps envelopes from other runs or tests out of the scene filter
            // below.
            String scene = "metrics_test_" + System.nanoTime();
            Map<String, String> tags = Map.of("scene", scene);
            // keep all puts inside one 10 s slice
            while (System.currentTimeMillis() / 1000 % 10 == 9) {
                // The loop waits only while the current second ends in 9; for example at 29.4 s it
                // sleeps until 30 s, so at most about one second is spent.
                Thread.sleep(50);
            }
            // The two RT values 10 and 30 should arrive as taichi.scene.rt 20, their mean, and
            // taichi.scene.rt.max 30.
            monitor.putValue(MetricBizType.Scene, MetricEnums.RT, tags, 10.0);
            monitor.putValue(MetricBizType.Scene, MetricEnums.RT, tags, 30.0);
            for (int i = 0; i < 3; i++) {
                monitor.putCount(MetricBizType.Scene, MetricEnums.QPS, tags);
            }
            monitor.putCount(MetricBizType.Scene, MetricEnums.ERROR, tags, 5);

            Map<String, Double> values = new HashMap<>();
            long deadline = System.currentTimeMillis() + 30000;
            // Polls every 200 ms for up to 30 s until four distinct metric names have been seen.
            while (values.size() < 4 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                synchronized (received) {
                    for (JSONObject envelope : received) {
                        JSONObject data = envelope.getJSONObject("data").getJSONObject("baseData");
                        JSONObject properties = data.getJSONObject("properties");
                        if ("MetricData".equals(envelope.getJSONObject("data").getString("baseType"))
                                && properties != null && scene.equals(properties.getString("scene"))) {
                            assertEquals("online", properties.getString("env"));
                            assertEquals("taichi", properties.getString("app"));
                            // Only the first metric of an envelope is read, and a later envelope
                            // with the same name overwrites the earlier value.
                            JSONObject metric = data.getJSONArray("metrics").getJSONObject(0);
                            values.put(metric.getString("name"), metric.getDouble("value"));
                        }
                    }
                }
            }
            assertEquals(Map.of("taichi.scene.rt", 20.0, "taichi.scene.rt.max", 30.0,
                    "taichi.scene.qps", 3.0, "taichi.scene.error", 5.0), values);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
