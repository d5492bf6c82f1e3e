// Stand-in for the remote model-serving server (gpu/ses3 predict), used by RemotePredictClient of the SDK (taichi-sdk).
package com.brivazo.algo.taichi.stubs.predict;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.stubs.StubHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the remote model-serving server, used by the SDK's RemotePredictClient (taichi-sdk)
 * through gpu.predict.url and ses3.predict.url.
 *
 * It holds linear models (name -> {"bias": b, "weights": {feature: w}}) and scores every instance
 * of a request as sigmoid(b + sum(w[f] * instance[f])) over the numeric features.
 * <ul>
 *   <li>POST /gpu/predict, body {"modelName": m, "instances": [{f: v}]} -> {"predictions": [p]}</li>
 *   <li>POST /ses3/{m}/prediction, body {"instances": [{f: v}]} ->
 *       {"responseHeader": {"status": 0}, "response": {"predictions": [p]}}</li>
 * </ul>
 * An unknown model gives HTTP 404 with {"error": …} (gpu) or responseHeader status 1 (ses3).
 *
 * Start: java -cp stubs.jar:fastjson.jar com.brivazo.algo.taichi.stubs.predict.PredictStubServer [port] [models.json]
 * (port defaults to 18501; without a file the bundled models.json next to this class is served).
 */
public class PredictStubServer {

    public static final int DEFAULT_PORT = 18501;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("predict.stub.port", DEFAULT_PORT);
        String models;
        if (args.length > 1) {
            models = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = PredictStubServer.class.getResourceAsStream("models.json")) {
                models = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        start(port, JSON.parseObject(models));
        System.out.println("predict stand-in listening on 127.0.0.1:" + port);
    }

    /**
     * Starts the server on 127.0.0.1:port with the given models; stop it with server.stop(0).
     */
    public static HttpServer start(int port, JSONObject models) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gpu/predict", exchange -> {
            JSONObject body = StubHttp.readJson(exchange);
            JSONObject model = models.getJSONObject(body.getString("modelName"));
            if (model == null) {
                StubHttp.sendJson(exchange, 404, new JSONObject().fluentPut("error", "model " + body.getString("modelName") + " not found").toJSONString());
                return;
            }
            StubHttp.sendJson(exchange, 200, new JSONObject().fluentPut("predictions", score(model, body.getJSONArray("instances"))).toJSONString());
        });
        server.createContext("/ses3/", exchange -> {
            // path: /ses3/{model}/prediction
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String name = parts.length == 4 && "prediction".equals(parts[3]) ? parts[2] : null;
            JSONObject body = StubHttp.readJson(exchange);
            JSONObject model = name == null ? null : models.getJSONObject(name);
            JSONObject header = new JSONObject();
            JSONObject answer = new JSONObject().fluentPut("responseHeader", header);
            if (model == null) {
                header.put("status", 1);
                header.put("errorInfo", "model " + name + " not found");
            } else {
                header.put("status", 0);
                answer.put("response", new JSONObject().fluentPut("predictions", score(model, body.getJSONArray("instances"))));
            }
            StubHttp.sendJson(exchange, 200, answer.toJSONString());
        });
        server.start();
        return server;
    }

    private static JSONArray score(JSONObject model, JSONArray instances) {
        JSONObject weights = model.getJSONObject("weights");
        double bias = model.getDoubleValue("bias");
        JSONArray predictions = new JSONArray();
        if (instances == null) {
            return predictions;
        }
        for (int i = 0; i < instances.size(); i++) {
            double z = bias;
            for (Map.Entry<String, Object> feature : instances.getJSONObject(i).entrySet()) {
                if (feature.getValue() instanceof Number && weights.containsKey(feature.getKey())) {
                    z += weights.getDoubleValue(feature.getKey()) * ((Number) feature.getValue()).doubleValue();
                }
            }
            predictions.add(1.0 / (1.0 + Math.exp(-z)));
        }
        return predictions;
    }
}
