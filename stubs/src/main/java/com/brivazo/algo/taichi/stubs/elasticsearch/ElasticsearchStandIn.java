// Stand-in for an Elasticsearch server, used by the SDK (taichi-sdk) and its tests.
package com.brivazo.algo.taichi.stubs.elasticsearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brivazo.algo.taichi.stubs.StubHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for an Elasticsearch server, used by the SDK (taichi-sdk: EsSearchClient, EsTool,
 * EsItemSearchTool, DebugCompleteTool) and its tests. A plain HTTP server on 127.0.0.1 that keeps
 * in memory the documents put into it (PUT and DELETE of an index, _bulk) and answers, computed from them, what the
 * SDK's clients (the 7.17 high-level REST client and the 8.x Java client) send: _search (query,
 * from/size, _source, terms aggregations, completion/phrase suggest, knn), _msearch, get, _mget,
 * _termvectors, _analyze and _knn_search. Every response carries the X-Elastic-Product header both
 * clients check.
 *
 * Start: {@code java -cp taichi-stubs.jar:fastjson.jar
 * com.brivazo.algo.taichi.stubs.elasticsearch.ElasticsearchStandIn [port]} (port from the argument,
 * else the system property elasticsearch.port, else 19200).
 */
public final class ElasticsearchStandIn {

    private final Map<String, EsIndex> indices = new ConcurrentHashMap<>();

    private ElasticsearchStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("elasticsearch.port", 19200);
        start(port);
        System.out.println("Elasticsearch stand-in listening on http://127.0.0.1:" + port);
    }

    /**
     * Starts an empty stand-in on 127.0.0.1:port; stop it with {@code stop(0)}.
     */
    public static HttpServer start(int port) throws IOException {
        ElasticsearchStandIn standIn = new ElasticsearchStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "es-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        int status = 200;
        Object body;
        try {
            List<String> path = new ArrayList<>();
            for (String part : exchange.getRequestURI().getRawPath().split("/")) {
                if (!part.isEmpty()) {
                    path.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    params.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            String text = new String(readAll(exchange), StandardCharsets.UTF_8);
            Object[] reply = route(method, path, params, text);
            status = (Integer) reply[0];
            body = reply[1];
        } catch (EsError e) {
            status = e.status;
            body = e.body();
        } catch (JSONException | ClassCastException | NumberFormatException e) {
            EsError error = new EsError(400, "parsing_exception", String.valueOf(e.getMessage()));
            status = error.status;
            body = error.body();
        } catch (RuntimeException e) {
            EsError error = new EsError(500, "exception", String.valueOf(e));
            status = error.status;
            body = error.body();
        }
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        StubHttp.sendJson(exchange, status, body == null ? ""
                : JSON.toJSONString(body, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        exchange.close();
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private Object[] route(String method, List<String> path, Map<String, String> params, String text) {
        // Of the general URL parameters only typed_keys is read for every request; refresh,
        // routing and the like are not read at all.
        boolean typedKeys = "true".equals(params.get("typed_keys"));
        if (path.isEmpty()) {
            return ok(info());
        }
        String first = path.get(0);
        String action = path.size() > 1 ? path.get(1) : null;
        if (first.startsWith("_")) {
            action = first;
            first = null;
        }
        if (action == null) {
            return indexAdmin(method, first, text);
        }
        switch (action) {
            case "_search":
                return ok(SearchEngine.search(resolve(first, params), searchBody(text, params), typedKeys));
            case "_msearch":
                return ok(msearch(first, params, text, typedKeys));
            case "_knn_search":
                return ok(SearchEngine.knnSearch(resolve(first, params), json(text)));
            case "_mget":
                return ok(mget(first, params, json(text)));
            case "_analyze":
                return ok(analyze(first, json(text)));
            case "_bulk":
                return ok(bulk(first, text));
            case "_termvectors":
                return termVectors(existing(first), path.size() > 2 ? path.get(2) : null, params, json(text));
            case "_doc":
                // The HTTP method is not looked at, so a PUT, POST or DELETE of one document is
                // answered as a get here, whereas Elasticsearch writes or deletes it.
                return document(first, path.size() > 2 ? path.get(2) : null, params);
            default:
                // Only the endpoints above are known; any other, such as cluster health, cat or
                // mapping APIs, gets a 400 here, where Elasticsearch answers them.
                throw new EsError(400, "illegal_argument_exception", "unknown endpoint [" + String.join("/", path) + "]");
        }
    }

    private static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    private static JSONObject json(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject(true);
        }
        return JSON.parseObject(text, Feature.OrderedField);
    }

    private static JSONObject searchBody(String text, Map<String, String> params) {
        JSONObject body = json(text);
        for (String p : Arrays.asList("from", "size")) {
            if (params.containsKey(p) && !body.containsKey(p)) {
                body.put(p, Integer.parseInt(params.get(p)));
            }
        }
        return body;
    }

    private static JSONObject info() {
        JSONObject version = new JSONObject(true);
        version.put("number", "8.13.4");
        version.put("build_flavor", "default");
        version.put("build_type", "tar");
        version.put("build_hash", "stand-in");
        version.put("build_date", "2024-05-06T22:04:45.107454559Z");
        version.put("build_snapshot", false);
        version.put("lucene_version", "9.10.0");
        version.put("minimum_wire_compatibility_version", "7.17.0");
        version.put("minimum_index_compatibility_version", "7.0.0");
        JSONObject info = new JSONObject(true);
        info.put("name", "es-stand-in");
        info.put("cluster_name", "es-stand-in");
        info.put("cluster_uuid", "stand-in-cluster");
        info.put("version", version);
        info.put("tagline", "You Know, for Search");
        return info;
    }

    // ------------------------------------------------------------------ indices

    private Object[] indexAdmin(String method, String name, String text) {
        switch (method) {
            case "PUT": {
                JSONObject body = json(text);
                // Only mappings is taken from the body; settings and aliases are accepted and
                // dropped, where Elasticsearch applies them.
                EsIndex created = new EsIndex(name, body.getJSONObject("mappings"));
                if (indices.putIfAbsent(name, created) != null) {
                    throw new EsError(400, "resource_already_exists_exception", "index [" + name + "] already exists", name);
                }
                JSONObject ack = new JSONObject(true);
                ack.put("acknowledged", true);
                ack.put("shards_acknowledged", true);
                ack.put("index", name);
                return ok(ack);
            }
            case "DELETE": {
                // Names, wildcards and _all are all expanded and deleted here, while Elasticsearch
                // 8 refuses wildcard and _all deletes by default through
                // action.destructive_requires_name.
                for (EsIndex index : resolve(name, new HashMap<>())) {
                    indices.remove(index.name);
                }
                JSONObject ack = new JSONObject(true);
                ack.put("acknowledged", true);
                return ok(ack);
            }
            // GET and HEAD of an index get 405 here, whereas Elasticsearch answers GET with the
            // index's aliases, mappings and settings and HEAD with whether it exists.
            default:
                throw new EsError(405, "illegal_argument_exception", method + " /" + name + " is not supported");
        }
    }

    private EsIndex existing(String name) {
        EsIndex index = name == null ? null : indices.get(name);
        if (index == null) {
            throw EsError.indexNotFound(name);
        }
        return index;
    }

    private EsIndex orCreate(String name) {
        return indices.computeIfAbsent(name, n -> new EsIndex(n, null));
    }

    /**
     * Comma separated names and wildcards; no name, "_all" or "*" means every index. A missing
     * concrete index is an error unless ignore_unavailable=true.
     */
    private List<EsIndex> resolve(String expression, Map<String, String> params) {
        List<EsIndex> out = new ArrayList<>();
        TreeMap<String, EsIndex> sorted = new TreeMap<>(indices);
        if (expression == null || expression.isEmpty() || "_all".equals(expression)) {
            out.addAll(sorted.values());
            return out;
        }
        for (String part : expression.split(",")) {
            if (part.contains("*")) {
                String regex = ("\\Q" + part + "\\E").replace("*", "\\E.*\\Q");
                sorted.forEach((name, index) -> {
                    if (name.matches(regex) && !out.contains(index)) {
                        out.add(index);
                    }
                });
            } else if (indices.containsKey(part)) {
                if (!out.contains(indices.get(part))) {
                    out.add(indices.get(part));
                }
            } else if (!"true".equals(params.get("ignore_unavailable"))) {
                throw EsError.indexNotFound(part);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ documents

    private Object[] document(String indexName, String id, Map<String, String> params) {
        EsIndex index = existing(indexName);
        EsIndex.Doc doc = index.get(id);
        if (doc == null) {
            return new Object[]{404, notFound(indexName, id)};
        }
        return ok(found(index, doc, paramSource(params)));
    }

    private static JSONObject writeResult(EsIndex index, EsIndex.Doc doc, String result) {
        JSONObject out = new JSONObject(true);
        out.put("_index", index.name);
        out.put("_id", doc.id);
        out.put("_version", doc.version);
        out.put("result", result);
        JSONObject shards = new JSONObject(true);
        shards.put("total", 1);
        shards.put("successful", 1);
        shards.put("failed", 0);
        out.put("_shards", shards);
        out.put("_seq_no", doc.seqNo);
        out.put("_primary_term", 1);
        return out;
    }

    private static JSONObject found(EsIndex index, EsIndex.Doc doc, Object sourceSpec) {
        JSONObject out = new JSONObject(true);
        out.put("_index", index.name);
        out.put("_id", doc.id);
        out.put("_version", doc.version);
        out.put("_seq_no", doc.seqNo);
        out.put("_primary_term", 1);
        out.put("found", true);
        JSONObject source = SearchEngine.filterSource(doc.source, sourceSpec);
        if (source != null) {
            out.put("_source", source);
        }
        return out;
    }

    private static JSONObject notFound(String index, String id) {
        JSONObject out = new JSONObject(true);
        out.put("_index", index);
        out.put("_id", id);
        out.put("found", false);
        return out;
    }

    /**
     * The _source, _source_includes and _source_excludes URL parameters as a _source spec.
     */
    private static Object paramSource(Map<String, String> params) {
        String source = params.get("_source");
        if ("false".equals(source) || "true".equals(source)) {
            return Boolean.valueOf(source);
        }
        JSONObject spec = new JSONObject();
        List<String> includes = new ArrayList<>();
        if (source != null && !source.isEmpty()) {
            includes.addAll(Arrays.asList(source.split(",")));
        }
        if (params.get("_source_includes") != null) {
            includes.addAll(Arrays.asList(params.get("_source_includes").split(",")));
        }
        spec.put("includes", includes);
        spec.put("excludes", params.get("_source_excludes") == null ? new ArrayList<>()
                : Arrays.asList(params.get("_source_excludes").split(",")));
        return spec;
    }

    private JSONObject mget(String defaultIndex, Map<String, String> params, JSONObject body) {
        JSONArray docs = new JSONArray();
        List<Object> requests = new ArrayList<>(SearchEngine.asList(body.get("docs")));
        for (Object id : SearchEngine.asList(body.get("ids"))) {
            JSONObject request = new JSONObject();
            request.put("_id", id);
            requests.add(request);
        }
        for (Object r : requests) {
            JSONObject request = (JSONObject) r;
            String indexName = request.getString("_index") != null ? request.getString("_index") : defaultIndex;
            String id = request.getString("_id");
            EsIndex index = indexName == null ? null : indices.get(indexName);
            if (index == null) {
                JSONObject failed = new JSONObject(true);
                failed.put("_index", indexName);
                failed.put("_id", id);
                failed.put("error", EsError.indexNotFound(indexName).cause());
                docs.add(failed);
                continue;
            }
            EsIndex.Doc doc = index.get(id);
            Object sourceSpec = request.containsKey("_source") ? request.get("_source") : paramSource(params);
            docs.add(doc == null ? notFound(indexName, id) : found(index, doc, sourceSpec));
        }
        JSONObject out = new JSONObject(true);
        out.put("docs", docs);
        return out;
    }

    private JSONObject bulk(String defaultIndex, String text) {
        long start = System.currentTimeMillis();
        String[] lines = text.split("\n");
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            JSONObject actionLine = json(lines[i]);
            // Each action line is handled as a write of the line after it, so create overwrites an
            // existing id and delete consumes the next line as a source, unlike Elasticsearch,
            // which answers create on an existing id with a 409 and reads no source after delete;
            // update stores its body, doc wrapper and all, as the new source.
            String action = actionLine.keySet().iterator().next();
            JSONObject meta = actionLine.getJSONObject(action);
            String indexName = meta.getString("_index") != null ? meta.getString("_index") : defaultIndex;
            String id = meta.getString("_id");
            JSONObject source = json(lines[++i]);
            EsIndex index = orCreate(indexName);
            // Generated ids are 20 hex characters here; Elasticsearch's are 20-character URL-safe
            // base64.
            String docId = id != null ? id : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            EsIndex.Doc old = index.get(docId);
            EsIndex.Doc doc = index.put(docId, source);
            JSONObject item = writeResult(index, doc, old == null ? "created" : "updated");
            item.put("status", old == null ? 201 : 200);
            items.add(new JSONObject().fluentPut(action, item));
        }
        JSONObject out = new JSONObject(true);
        out.put("took", System.currentTimeMillis() - start);
        // errors is always false; a line that is not JSON fails the whole request with 400 instead
        // of one item, as Elasticsearch would report it.
        out.put("errors", false);
        out.put("items", items);
        return out;
    }

    // ------------------------------------------------------------------ multi search

    private JSONObject msearch(String defaultIndex, Map<String, String> params, String text, boolean typedKeys) {
        long start = System.currentTimeMillis();
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        JSONArray responses = new JSONArray();
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            JSONObject header = json(lines.get(i));
            Object index = header.get("index");
            String expression = index == null ? defaultIndex
                    : index instanceof JSONArray ? String.join(",", ((JSONArray) index).toJavaList(String.class)) : String.valueOf(index);
            Map<String, String> itemParams = new HashMap<>(params);
            if (header.containsKey("ignore_unavailable")) {
                itemParams.put("ignore_unavailable", header.getString("ignore_unavailable"));
            }
            JSONObject item;
            try {
                item = SearchEngine.search(resolve(expression, itemParams), json(lines.get(i + 1)), typedKeys);
                item.put("status", 200);
            } catch (EsError e) {
                item = e.body();
            }
            responses.add(item);
        }
        JSONObject out = new JSONObject(true);
        out.put("took", System.currentTimeMillis() - start);
        out.put("responses", responses);
        return out;
    }

    // ------------------------------------------------------------------ analysis

    private JSONObject analyze(String indexName, JSONObject body) {
        List<Object> texts = SearchEngine.asList(body.get("text"));
        String analyzer = body.getString("analyzer");
        List<Analysis.Token> tokens;
        if (body.getString("field") != null && analyzer == null && body.get("tokenizer") == null) {
            analyzer = existing(indexName).field(body.getString("field")).analyzer();
        }
        if (analyzer != null || body.get("tokenizer") == null) {
            tokens = SearchEngine.tokens(analyzer == null ? "standard" : analyzer, texts);
        } else {
            List<String> filters = new ArrayList<>();
            // Filters must be names: an inline filter object, which Elasticsearch accepts, fails
            // the cast and is answered 400 parsing_exception here; char_filter is not read at all.
            for (Object f : SearchEngine.asList(body.get("filter"))) {
                filters.add((String) f);
            }
            String tokenizer = body.getString("tokenizer");
            tokens = SearchEngine.tokens(text -> Analysis.custom(tokenizer, filters, text), texts);
        }
        JSONArray list = new JSONArray();
        for (Analysis.Token token : tokens) {
            JSONObject t = new JSONObject(true);
            t.put("token", token.term);
            t.put("start_offset", token.start);
            t.put("end_offset", token.end);
            t.put("type", token.type);
            t.put("position", token.position);
            list.add(t);
        }
        JSONObject out = new JSONObject(true);
        out.put("tokens", list);
        return out;
    }

    private Object[] termVectors(EsIndex index, String id, Map<String, String> params, JSONObject body) {
        long start = System.currentTimeMillis();
        JSONObject options = new JSONObject();
        for (String p : Arrays.asList("positions", "offsets", "term_statistics", "field_statistics")) {
            if (params.containsKey(p)) {
                options.put(p, Boolean.parseBoolean(params.get(p)));
            }
        }
        options.putAll(body);
        List<String> fields = new ArrayList<>();
        for (Object f : SearchEngine.asList(body.get("fields"))) {
            fields.add(String.valueOf(f));
        }
        if (fields.isEmpty() && params.get("fields") != null) {
            fields.addAll(Arrays.asList(params.get("fields").split(",")));
        }
        if (id == null && body.getString("_id") != null) {
            id = body.getString("_id");
        }
        JSONObject out = new JSONObject(true);
        out.put("_index", index.name);
        // the 7.17 high-level client requires the type, as a server in 7.x compatible mode sends it
        out.put("_type", "_doc");
        JSONObject source = body.getJSONObject("doc");
        long version = 0;
        if (source == null) {
            EsIndex.Doc doc = id == null ? null : index.get(id);
            out.put("_id", id);
            if (doc == null) {
                out.put("found", false);
                out.put("took", System.currentTimeMillis() - start);
                return ok(out);
            }
            source = doc.source;
            version = doc.version;
        }
        out.put("_version", version);
        out.put("found", true);
        out.put("took", System.currentTimeMillis() - start);
        out.put("term_vectors", SearchEngine.termVectors(index, source, fields, options));
        return ok(out);
    }
}
