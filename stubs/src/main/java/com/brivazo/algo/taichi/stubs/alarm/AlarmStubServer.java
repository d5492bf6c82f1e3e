// Stand-in for the sentry alarm service, used by the SDK's Alarm (taichi-sdk) through SentryClient.sentryAlarm.
package com.brivazo.algo.taichi.stubs.alarm;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.stubs.StubHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the sentry alarm service that Alarm posts to at
 * http://alarm.sentry.service.example:6111/api/alarmdirectly; the name reaches this machine
 * through the hosts file stubs/hosts, given to the JVM with -Djdk.net.hosts.file=stubs/hosts.
 *
 * POST /api/alarmdirectly: one alarm as Message writes it, {"to", "title", "message", "type"}; it
 * is kept and logged, and answered {"code": 0} (a body that is not JSON is answered 400).
 * GET /received answers the alarms received so far as a JSON array.
 *
 * Start: java -cp stubs.jar:fastjson.jar com.brivazo.algo.taichi.stubs.alarm.AlarmStubServer [port]
 * (port defaults to 6111).
 */
public class AlarmStubServer {

    public static final int DEFAULT_PORT = 6111;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, Collections.synchronizedList(new ArrayList<>()));
        System.out.println("Alarm service stand-in listening on 127.0.0.1:" + port);
    }

    /**
     * Starts the server on 127.0.0.1:port; every alarm received is added to received. Stop it with
     * server.stop(0).
     */
    public static HttpServer start(int port, List<JSONObject> received) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (StubHttp.answerReceived(exchange, received)) {
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/api/alarmdirectly")) {
                StubHttp.sendJson(exchange, 404, new JSONObject().fluentPut("error", "no such endpoint " + path).toJSONString());
                return;
            }
            JSONObject alarm;
            try {
                alarm = StubHttp.readJson(exchange);
            } catch (Exception e) {
                StubHttp.sendJson(exchange, 400, new JSONObject().fluentPut("error", "invalid JSON: " + e.getMessage()).toJSONString());
                return;
            }
            received.add(alarm);
            System.out.println("alarm to " + alarm.getString("to") + " (type " + alarm.getIntValue("type") + "): "
                    + alarm.getString("title") + " - " + alarm.getString("message"));
            StubHttp.sendJson(exchange, 200, new JSONObject().fluentPut("code", 0).toJSONString());
        });
        server.start();
        return server;
    }
}
