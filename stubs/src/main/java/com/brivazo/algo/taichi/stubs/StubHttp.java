// The HTTP answer and request-body helpers shared by the stand-ins in this module.
package com.brivazo.algo.taichi.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class StubHttp {

    private StubHttp() {
    }

    /**
     * Answers status with the JSON text as UTF-8; an empty text sends no body.
     */
    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * The request body parsed as a JSON object; an empty object when the body is empty.
     */
    public static JSONObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return body == null ? new JSONObject() : body;
        }
    }

    /**
     * Answers GET /received with what a stand-in has received so far, as a JSON array; returns
     * false, answering nothing, for any other request.
     */
    public static boolean answerReceived(HttpExchange exchange, List<?> received) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/received")) {
            return false;
        }
        synchronized (received) {
            sendJson(exchange, 200, JSON.toJSONString(received));
        }
        return true;
    }
}
