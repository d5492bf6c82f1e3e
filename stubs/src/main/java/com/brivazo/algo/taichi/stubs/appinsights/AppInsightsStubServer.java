// Stand-in for the Application Insights ingestion endpoint, used by the SDK's AzureClient (taichi-sdk).
package com.brivazo.algo.taichi.stubs.appinsights;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.stubs.StubHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Application Insights ingestion endpoint, used by the SDK's sentry AzureClient
 * (taichi-sdk) through the TelemetryClient channel's EndpointAddress in ApplicationInsights.xml.
 *
 * POST /v2/track (or /v2.1/track): a body of JSON telemetry envelopes, one a line, gzip'd when
 * Content-Encoding is gzip, as the SDK's channel sends them. An envelope is accepted when it has a
 * name, an iKey and data.baseType; the others are reported back by index. The answer is the
 * ingestion's {"itemsReceived": n, "itemsAccepted": m, "errors": [{"index", "statusCode",
 * "message"}]} with HTTP 200 when all were accepted, 206 when some, 400 when none.
 * GET /received answers the accepted envelopes so far as a JSON array.
 *
 * Start: java -cp stubs.jar:fastjson.jar com.brivazo.algo.taichi.stubs.appinsights.AppInsightsStubServer [port]
 * (port defaults to 18503).
 */
public class AppInsightsStubServer {

    public static final int DEFAULT_PORT = 18503;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("appinsights.stub.port", DEFAULT_PORT);
        start(port, Collections.synchronizedList(new ArrayList<>()));
        System.out.println("Application Insights ingestion stand-in listening on 127.0.0.1:" + port);
    }

    /**
     * Starts the server on 127.0.0.1:port; every accepted envelope is added to received. Stop it
     * with server.stop(0).
     */
    public static HttpServer start(int port, List<JSONObject> received) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (StubHttp.answerReceived(exchange, received)) {
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/track")) {
                StubHttp.sendJson(exchange, 404, new JSONObject().fluentPut("error", "no such endpoint " + path).toJSONString());
                return;
            }
            String body;
            try (InputStream raw = exchange.getRequestBody();
                 InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                         ? new GZIPInputStream(raw) : raw) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int count = 0;
            int accepted = 0;
            JSONArray errors = new JSONArray();
            for (String line : body.split("\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                int index = count++;
                String problem;
                try {
                    JSONObject envelope = JSON.parseObject(line);
                    problem = envelope.getString("name") == null ? "missing name"
                            : envelope.getString("iKey") == null ? "missing iKey"
                            : envelope.getJSONObject("data") == null || envelope.getJSONObject("data").getString("baseType") == null
                            ? "missing data.baseType" : null;
                    if (problem == null) {
                        received.add(envelope);
                        accepted++;
                    }
                } catch (Exception e) {
                    problem = "invalid JSON: " + e.getMessage();
                }
                if (problem != null) {
                    errors.add(new JSONObject(true).fluentPut("index", index).fluentPut("statusCode", 400).fluentPut("message", problem));
                }
            }
            JSONObject answer = new JSONObject(true).fluentPut("itemsReceived", count).fluentPut("itemsAccepted", accepted)
                    .fluentPut("errors", errors);
            StubHttp.sendJson(exchange, errors.isEmpty() ? 200 : accepted > 0 ? 206 : 400, answer.toJSONString());
        });
        server.start();
        return server;
    }
}
