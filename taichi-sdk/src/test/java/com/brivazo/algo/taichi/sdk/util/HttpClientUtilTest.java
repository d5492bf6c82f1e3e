/*
 * Starts an in-process HTTP echo server on a free local port and checks what HttpClientUtil
 * actually sends: method, query or form encoding, content type, headers and body. It also checks
 * what the client returns on timeouts and refused connections. A last test covers the URL
 * encoding, URL assembly and CDN rewrite helpers of URLUtil and CDNTool. The server and its thread
 * pool are shared by all tests and stopped once after them.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpClientUtilTest {

    private static HttpServer server;
    private static ExecutorService executor;
    private static String base;

    /**
     * Answers what it received; a path under /slow answers after 1.5 s.
     */
    @BeforeAll
    static void startEchoServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a sleeping /slow handler run beside other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            // The reply is a JSON echo of method, path, raw query, Content-Type, X-Token and the
            // UTF-8 body, which each test parses back.
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            echo.put("path", exchange.getRequestURI().getPath());
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = echo.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length, so non-ASCII echoes are
            // not cut short.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopEchoServer() {
        server.stop(0);
        // shutdownNow interrupts any handler still sleeping in /slow.
        executor.shutdownNow();
    }

    @Test
    void getAndPostReachTheServerAsBuilt() {
        // LinkedHashMap keeps q before n, so the encoded strings can be compared exactly.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "红 裙*~");
        params.put("n", "2");
        JSONObject get = JSON.parseObject(HttpClientUtil.sendGet(base + "/search", params));
        assertEquals("GET", get.getString("method"));
        // Query encoding turns a space into %20 and * into %2A and leaves ~ as is, with non-ASCII
        // text percent-encoded as UTF-8 bytes.
        assertEquals("q=%E7%BA%A2%20%E8%A3%99%2A~&n=2", get.getString("query"));

        assertEquals("t1", JSON.parseObject(HttpClientUtil.sendGetRequest(base + "/h", Map.of("X-Token", "t1"))).getString("token"));

        JSONObject post = JSON.parseObject(HttpClientUtil.sendPost(base + "/json", "{\"a\":1}", 1000));
        assertEquals("POST", post.getString("method"));
        assertEquals("{\"a\":1}", post.getString("body"));
        // The string-body sendPost labels its body as UTF-8 JSON.
        assertEquals("application/json;charset=utf-8", post.getString("contentType"));

        JSONObject form = JSON.parseObject(HttpClientUtil.sendPost(base + "/form", Map.of("X-Token", "t2"), params, 1000));
        // Form encoding differs from the query: a space becomes +, * stays and ~ becomes %7E.
        assertEquals("q=%E7%BA%A2+%E8%A3%99*%7E&n=2", form.getString("body"));
        assertEquals("t2", form.getString("token"));
        assertEquals("n=2", JSON.parseObject(HttpClientUtil.sendPostForm(base + "/form", Map.of("n", "2"))).getString("body"));
        assertEquals("DELETE", JSON.parseObject(HttpClientUtil.sendDelete(base + "/d", null)).getString("method"));
    }

    @Test
    void timeoutsAndRefusedConnectionsGiveTheDocumentedFailures() throws IOException {
        // A 300 ms timeout against the 1.5 s delay: the string-body post returns a failure JSON,
        // while the form post returns null.
        JSONObject late = JSON.parseObject(HttpClientUtil.sendPost(base + "/slow", "{}", 300));
        assertFalse(late.getBooleanValue("httpRequestSuccess"));
        assertTrue(late.getString("httpRequestFailedMsg").startsWith("request failed"));
        assertNull(HttpClientUtil.sendPost(base + "/slow", null, Map.of("n", "2"), 300));

        int closedPort;
        // The socket takes a free port and closes at once, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + closedPort + "/";
        assertFalse(JSON.parseObject(HttpClientUtil.sendPost(closed, "{}")).getBooleanValue("httpRequestSuccess"));
        assertNull(HttpClientUtil.sendGetRequest(closed, null));
    }

    @Test
    void urlAndCdnHelpers() {
        // rawURLEncode matches the query encoding above; a blank base URL yields an empty string
        // even with parameters, and null parameters leave the URL unchanged.
        assertEquals("a%20b%2A~", URLUtil.rawURLEncode("a b*~"));
        assertEquals("", URLUtil.assembleIntactUrl(" ", Map.of("a", "b")));
        assertEquals("http://h/p", URLUtil.assembleIntactUrl("http://h/p", null));
        assertEquals("a b", URLUtil.rawURLDecode("a%20b"));

        // formatCdn swaps the host for the CDN host and drops the query, with true giving https; a
        // bare path gets the CDN host and http, and an empty URI gives null.
        assertEquals("https://static-cdn.example/a/b.jpg", CDNTool.formatCdn("http://img.example/a/b.jpg?x=1", true));
        assertEquals("http://static-cdn.example/img/x.jpg", CDNTool.formatCdn("img/x.jpg", false));
        assertNull(CDNTool.formatUri(""));
    }
}
