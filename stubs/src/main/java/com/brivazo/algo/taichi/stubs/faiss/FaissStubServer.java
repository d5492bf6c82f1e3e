// Stand-in for the Faiss vector-search server, used by FaissClient of the SDK (taichi-sdk).
package com.brivazo.algo.taichi.stubs.faiss;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.stubs.StubHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Faiss vector-search server, used by the SDK's FaissClient (taichi-sdk) through
 * faiss.search.url.
 *
 * It holds named indexes of vectors (id -> vector) and answers an exact nearest-neighbour search
 * by squared L2 distance, as a flat L2 Faiss index does:
 * POST /search, body {"index": name, "k": k, "vector": [..]} ->
 * {"data": {"distances": [..ascending..], "indices": [ids]}} (at most k hits).
 * An unknown index or a vector of another dimension gives HTTP 400 with {"error": …}.
 *
 * Index files hold one vector a line: "id v1,v2,..." ("#" starts a comment line).
 * Start: java -cp stubs.jar:fastjson.jar com.brivazo.algo.taichi.stubs.faiss.FaissStubServer [port] [name=file ...]
 * (port defaults to 18502; without files the bundled index "items" next to this class is served).
 */
public class FaissStubServer {

    public static final int DEFAULT_PORT = 18502;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("faiss.stub.port", DEFAULT_PORT);
        Map<String, Map<Long, double[]>> indexes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] nameFile = args[i].split("=", 2);
            try (Reader reader = Files.newBufferedReader(Paths.get(nameFile[1]), StandardCharsets.UTF_8)) {
                indexes.put(nameFile[0], readIndex(reader));
            }
        }
        if (indexes.isEmpty()) {
            try (InputStream in = FaissStubServer.class.getResourceAsStream("items.index")) {
                indexes.put("items", readIndex(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        }
        start(port, indexes);
        System.out.println("faiss stand-in listening on 127.0.0.1:" + port + " with indexes " + indexes.keySet());
    }

    /**
     * Reads "id v1,v2,..." lines; blank lines and "#" comments are skipped.
     */
    public static Map<Long, double[]> readIndex(Reader reader) throws IOException {
        Map<Long, double[]> vectors = new LinkedHashMap<>();
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] idVector = line.split("\\s+", 2);
            String[] values = idVector[1].split(",");
            double[] vector = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                vector[i] = Double.parseDouble(values[i].trim());
            }
            vectors.put(Long.parseLong(idVector[0]), vector);
        }
        return vectors;
    }

    /**
     * Starts the server on 127.0.0.1:port over the given indexes; stop it with server.stop(0).
     */
    public static HttpServer start(int port, Map<String, Map<Long, double[]>> indexes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", exchange -> {
            JSONObject query = StubHttp.readJson(exchange);
            Map<Long, double[]> index = indexes.get(query.getString("index"));
            JSONArray vector = query.getJSONArray("vector");
            if (index == null) {
                StubHttp.sendJson(exchange, 400, new JSONObject().fluentPut("error", "index " + query.getString("index") + " not found").toJSONString());
                return;
            }
            List<Object[]> hits = new ArrayList<>();
            for (Map.Entry<Long, double[]> entry : index.entrySet()) {
                double[] stored = entry.getValue();
                if (vector == null || stored.length != vector.size()) {
                    StubHttp.sendJson(exchange, 400, new JSONObject().fluentPut("error", "vector dimension must be " + stored.length).toJSONString());
                    return;
                }
                double distance = 0;
                for (int i = 0; i < stored.length; i++) {
                    double d = stored[i] - vector.getDoubleValue(i);
                    distance += d * d;
                }
                hits.add(new Object[]{entry.getKey(), distance});
            }
            hits.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
            JSONArray distances = new JSONArray();
            JSONArray indices = new JSONArray();
            for (int i = 0; i < Math.min(query.getIntValue("k"), hits.size()); i++) {
                indices.add(hits.get(i)[0]);
                distances.add(hits.get(i)[1]);
            }
            StubHttp.sendJson(exchange, 200, new JSONObject().fluentPut("data",
                    new JSONObject().fluentPut("distances", distances).fluentPut("indices", indices)).toJSONString());
        });
        server.start();
        return server;
    }
}
