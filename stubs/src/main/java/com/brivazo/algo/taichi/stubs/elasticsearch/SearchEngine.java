// Part of the stand-in for an Elasticsearch server, used by the SDK (taichi-sdk) and its tests.
package com.brivazo.algo.taichi.stubs.elasticsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Part of the Elasticsearch stand-in used by the SDK (taichi-sdk): answers searches from the stored
 * documents. Queries: match_all, ids, term, terms, exists, bool (must/filter/should/must_not,
 * minimum_should_match). Scores are constant per matching scoring clause (filters score 0),
 * ties keep the order documents were put in. Also terms aggregations, completion and phrase
 * suggesters, exact kNN and term vectors.
 */
final class SearchEngine {

    static final class Hit {
        final EsIndex index;
        final EsIndex.Doc doc;
        float score;

        Hit(EsIndex index, EsIndex.Doc doc, float score) {
            this.index = index;
            this.doc = doc;
            this.score = score;
        }
    }

    private SearchEngine() {
    }

    // ------------------------------------------------------------------ search

    static JSONObject search(List<EsIndex> indices, JSONObject body, boolean typedKeys) {
        long start = System.currentTimeMillis();
        JSONObject query = body.getJSONObject("query");
        Object knn = body.get("knn");
        List<Hit> hits = new ArrayList<>();
        if (query != null || knn == null) {
            for (EsIndex index : indices) {
                for (EsIndex.Doc doc : index.docs()) {
                    Float score = query == null ? Float.valueOf(1f) : score(index, doc, query);
                    if (score != null) {
                        hits.add(new Hit(index, doc, score));
                    }
                }
            }
        }
        if (knn != null) {
            for (Object clause : asList(knn)) {
                for (Hit k : knn(indices, (JSONObject) clause, null)) {
                    Hit same = hits.stream().filter(h -> h.index == k.index && h.doc.id.equals(k.doc.id)).findFirst().orElse(null);
                    if (same == null) {
                        hits.add(k);
                    } else {
                        same.score += k.score;
                    }
                }
            }
        }
        // Only relevance order is used: a sort, post_filter, highlight or track_total_hits in the
        // body is not read in this stub, though Elasticsearch applies them.
        hits.sort(Comparator.comparingDouble((Hit h) -> -h.score));
        // No limit on from + size is enforced, whereas Elasticsearch rejects pages reaching past
        // index.max_result_window, which is 10000 by default.
        int from = body.containsKey("from") ? body.getIntValue("from") : 0;
        int size = body.containsKey("size") ? body.getIntValue("size") : 10;

        JSONObject response = head(start, indices.size());
        response.put("hits", hits(hits, from, size, body.get("_source")));
        JSONObject aggs = body.getJSONObject("aggregations") != null ? body.getJSONObject("aggregations") : body.getJSONObject("aggs");
        if (aggs != null) {
            response.put("aggregations", aggregations(hits, aggs, typedKeys));
        }
        if (body.getJSONObject("suggest") != null) {
            response.put("suggest", suggest(indices, body.getJSONObject("suggest"), body.get("_source"), typedKeys));
        }
        return response;
    }

    /**
     * The _knn_search API: the k nearest documents that pass the filter.
     */
    static JSONObject knnSearch(List<EsIndex> indices, JSONObject body) {
        long start = System.currentTimeMillis();
        JSONObject clause = body.getJSONObject("knn");
        if (clause == null) {
            throw new EsError(400, "parsing_exception", "[knn] is required");
        }
        List<Hit> hits = knn(indices, clause, body.get("filter"));
        JSONObject response = head(start, indices.size());
        response.put("hits", hits(hits, 0, hits.size(), body.get("_source")));
        return response;
    }

    static JSONObject head(long start, int shards) {
        JSONObject response = new JSONObject(true);
        response.put("took", System.currentTimeMillis() - start);
        response.put("timed_out", false);
        JSONObject shardInfo = new JSONObject(true);
        shardInfo.put("total", shards);
        shardInfo.put("successful", shards);
        shardInfo.put("skipped", 0);
        shardInfo.put("failed", 0);
        response.put("_shards", shardInfo);
        return response;
    }

    private static JSONObject hits(List<Hit> hits, int from, int size, Object sourceSpec) {
        JSONObject result = new JSONObject(true);
        JSONObject total = new JSONObject(true);
        total.put("value", hits.size());
        // The total is always the exact count, whereas Elasticsearch by default stops counting at
        // 10000 and then reports the relation gte.
        total.put("relation", "eq");
        result.put("total", total);
        result.put("max_score", hits.isEmpty() ? null : hits.get(0).score);
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) {
            Hit hit = hits.get(i);
            JSONObject h = new JSONObject(true);
            h.put("_index", hit.index.name);
            h.put("_id", hit.doc.id);
            h.put("_score", hit.score);
            JSONObject source = filterSource(hit.doc.source, sourceSpec);
            if (source != null) {
                h.put("_source", source);
            }
            page.add(h);
        }
        result.put("hits", page);
        return result;
    }

    // ------------------------------------------------------------------ queries

    /**
     * The score of a document for a query, or null when it does not match.
     */
    static Float score(EsIndex index, EsIndex.Doc doc, JSONObject query) {
        if (query.size() != 1) {
            throw new EsError(400, "parsing_exception", "[_na] query malformed, must have exactly one query name");
        }
        String kind = query.keySet().iterator().next();
        Object spec = query.get(kind);
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        float boost = o.containsKey("boost") ? o.getFloatValue("boost") : 1f;
        switch (kind) {
            case "match_all":
                return boost;
            case "match_none":
                return null;
            case "ids": {
                for (Object id : asList(o.get("values"))) {
                    if (doc.id.equals(String.valueOf(id))) {
                        return boost;
                    }
                }
                return null;
            }
            case "term": {
                Map.Entry<String, Object> e = fieldEntry(kind, o);
                Object value = e.getValue();
                boolean caseInsensitive = false;
                if (value instanceof JSONObject) {
                    JSONObject v = (JSONObject) value;
                    boost = v.containsKey("boost") ? v.getFloatValue("boost") : 1f;
                    caseInsensitive = v.getBooleanValue("case_insensitive");
                    value = v.get("value");
                }
                return matches(index.field(e.getKey()), doc, value, caseInsensitive) ? boost : null;
            }
            case "terms": {
                Map.Entry<String, Object> e = fieldEntry(kind, o);
                EsIndex.Field field = index.field(e.getKey());
                for (Object value : asList(e.getValue())) {
                    if (matches(field, doc, value, false)) {
                        return boost;
                    }
                }
                return null;
            }
            case "exists": {
                EsIndex.Field field = index.field(o.getString("field"));
                return !"unmapped".equals(field.type) && !EsIndex.values(doc.source, field.path).isEmpty() ? boost : null;
            }
            case "bool":
                return bool(index, doc, o, boost);
            default:
                // Queries that Elasticsearch accepts, such as match, range, prefix or nested, also
                // end here and are refused as unknown.
                throw new EsError(400, "parsing_exception", "unknown query [" + kind + "]");
        }
    }

    private static Float bool(EsIndex index, EsIndex.Doc doc, JSONObject o, float boost) {
        float total = 0;
        List<Object> must = asList(o.get("must"));
        List<Object> filter = asList(o.get("filter"));
        List<Object> should = asList(o.get("should"));
        for (Object q : must) {
            Float s = score(index, doc, (JSONObject) q);
            if (s == null) {
                return null;
            }
            total += s;
        }
        for (Object q : filter) {
            if (score(index, doc, (JSONObject) q) == null) {
                return null;
            }
        }
        for (Object q : asList(o.get("must_not"))) {
            if (score(index, doc, (JSONObject) q) != null) {
                return null;
            }
        }
        int matched = 0;
        for (Object q : should) {
            Float s = score(index, doc, (JSONObject) q);
            if (s != null) {
                matched++;
                total += s;
            }
        }
        int required = must.isEmpty() && filter.isEmpty() && !should.isEmpty() ? 1 : 0;
        Object msm = o.get("minimum_should_match");
        if (msm != null) {
            String m = String.valueOf(msm).trim();
            // Only a plain integer or a percentage, optionally negative, is parsed. Elasticsearch
            // also accepts conditional forms such as 3<90%, which here throw a
            // NumberFormatException instead of giving a query error.
            int n = m.endsWith("%")
                    ? (int) (should.size() * Math.abs(Integer.parseInt(m.substring(0, m.length() - 1))) / 100.0)
                    : Math.abs(Integer.parseInt(m));
            required = m.startsWith("-") ? should.size() - n : n;
        }
        if (matched < required) {
            return null;
        }
        if (must.isEmpty() && filter.isEmpty() && should.isEmpty()) {
            total += 1f;
        }
        return total * boost;
    }

    private static Map.Entry<String, Object> fieldEntry(String kind, JSONObject o) {
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!"boost".equals(e.getKey()) && !"_name".equals(e.getKey())) {
                return e;
            }
        }
        throw new EsError(400, "parsing_exception", "[" + kind + "] query does not support an empty field");
    }

    /**
     * A term against one field: text fields match their analyzed tokens, keyword fields the whole
     * value, numbers and booleans by value.
     */
    static boolean matches(EsIndex.Field field, EsIndex.Doc doc, Object value, boolean caseInsensitive) {
        if ("unmapped".equals(field.type) || "object".equals(field.type) || value == null) {
            return false;
        }
        String term = String.valueOf(value);
        for (Object v : EsIndex.values(doc.source, field.path)) {
            if ("text".equals(field.type)) {
                for (Analysis.Token token : Analysis.analyze(field.analyzer(), String.valueOf(v))) {
                    if (token.term.equals(term)) {
                        return true;
                    }
                }
            } else if (field.isNumeric()) {
                try {
                    if (new BigDecimal(String.valueOf(v)).compareTo(new BigDecimal(term)) == 0) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    throw new EsError(400, "query_shard_exception", "failed to create query: For input string: \"" + term + "\"");
                }
            } else if ("boolean".equals(field.type)) {
                if (String.valueOf(v).equalsIgnoreCase(term)) {
                    return true;
                }
            } else if (keyword(field, v) != null
                    && (caseInsensitive ? keyword(field, v).equalsIgnoreCase(term) : keyword(field, v).equals(term))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The indexed form of a keyword value, or null when it is longer than ignore_above.
     */
    private static String keyword(EsIndex.Field field, Object v) {
        String s = v instanceof Map || v instanceof Collection ? null : String.valueOf(v);
        if (s != null && field.mapping != null && field.mapping.containsKey("ignore_above")
                && s.length() > field.mapping.getIntValue("ignore_above")) {
            return null;
        }
        return s;
    }

    // ------------------------------------------------------------------ aggregations

    private static JSONObject aggregations(List<Hit> hits, JSONObject specs, boolean typedKeys) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : specs.entrySet()) {
            JSONObject spec = (JSONObject) e.getValue();
            JSONObject sub = spec.getJSONObject("aggregations") != null ? spec.getJSONObject("aggregations") : spec.getJSONObject("aggs");
            String type = spec.keySet().stream().filter(k -> !k.matches("aggregations|aggs|meta")).findFirst().orElse("");
            if (!"terms".equals(type)) {
                // Only terms aggregations are answered, whereas Elasticsearch also supports metric
                // and other bucket types such as avg or date_histogram, which are refused here.
                throw new EsError(400, "parsing_exception", "Unknown aggregation type [" + type + "]");
            }
            Object[] named = terms(hits, spec.getJSONObject("terms"), sub, typedKeys);
            out.put(typedKeys ? named[0] + "#" + e.getKey() : e.getKey(), named[1]);
        }
        return out;
    }

    private static Object[] terms(List<Hit> hits, JSONObject spec, JSONObject sub, boolean typedKeys) {
        String fieldName = spec.getString("field");
        // Of the terms options, only field, size, min_doc_count, missing and order are read.
        // Include, exclude and shard_size are ignored, unlike in Elasticsearch.
        int size = spec.containsKey("size") ? spec.getIntValue("size") : 10;
        long minDocCount = spec.containsKey("min_doc_count") ? spec.getLongValue("min_doc_count") : 1;
        String type = "sterms";
        Map<Object, List<Hit>> buckets = new HashMap<>();
        for (Hit hit : hits) {
            EsIndex.Field field = hit.index.field(fieldName);
            if ("text".equals(field.type) && (field.mapping == null || !field.mapping.getBooleanValue("fielddata"))) {
                throw new EsError(400, "illegal_argument_exception", "Text fields are not optimised for operations that "
                        + "require per-document field data like aggregations and sorting, so these operations are disabled "
                        + "by default. Please use a keyword field instead. Alternatively, set fielddata=true on ["
                        + fieldName + "] in order to load field data by uninverting the inverted index. Note that this can "
                        + "use significant memory.");
            }
            if ("unmapped".equals(field.type)) {
                continue;
            }
            Set<Object> keys = new LinkedHashSet<>();
            List<Object> values = EsIndex.values(hit.doc.source, field.path);
            if (values.isEmpty() && spec.containsKey("missing")) {
                values = Collections.singletonList(spec.get("missing"));
            }
            for (Object v : values) {
                if (field.isIntegral()) {
                    type = "lterms";
                    keys.add(new BigDecimal(String.valueOf(v)).longValue());
                } else if (field.isNumeric()) {
                    type = "dterms";
                    keys.add(new BigDecimal(String.valueOf(v)).doubleValue());
                } else if ("boolean".equals(field.type)) {
                    type = "lterms";
                    keys.add(Boolean.parseBoolean(String.valueOf(v)) ? 1L : 0L);
                } else if ("text".equals(field.type)) {
                    Analysis.analyze(field.analyzer(), String.valueOf(v)).forEach(t -> keys.add(t.term));
                } else if (keyword(field, v) != null) {
                    keys.add(keyword(field, v));
                }
            }
            for (Object key : keys) {
                buckets.computeIfAbsent(key, k -> new ArrayList<>()).add(hit);
            }
        }
        List<Map.Entry<Object, List<Hit>>> sorted = new ArrayList<>(buckets.entrySet());
        // Buckets come only from the hits, so min_doc_count 0 adds no empty buckets, whereas
        // Elasticsearch then also lists the terms of the field that no hit has.
        sorted.removeIf(b -> b.getValue().size() < minDocCount);
        sorted.sort(order(spec.get("order")));
        long other = 0;
        JSONArray list = new JSONArray();
        boolean bool = hits.stream().anyMatch(h -> "boolean".equals(h.index.field(fieldName).type));
        for (int i = 0; i < sorted.size(); i++) {
            Map.Entry<Object, List<Hit>> b = sorted.get(i);
            if (i >= size) {
                other += b.getValue().size();
                continue;
            }
            JSONObject bucket = new JSONObject(true);
            bucket.put("key", b.getKey());
            if (bool) {
                bucket.put("key_as_string", Long.valueOf(1L).equals(b.getKey()) ? "true" : "false");
            }
            bucket.put("doc_count", b.getValue().size());
            if (sub != null) {
                bucket.putAll(aggregations(b.getValue(), sub, typedKeys));
            }
            list.add(bucket);
        }
        JSONObject result = new JSONObject(true);
        result.put("doc_count_error_upper_bound", 0);
        result.put("sum_other_doc_count", other);
        result.put("buckets", list);
        return new Object[]{type, result};
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Map.Entry<Object, List<Hit>>> order(Object order) {
        Comparator<Map.Entry<Object, List<Hit>>> byCount = Comparator.comparingInt(b -> b.getValue().size());
        Comparator<Map.Entry<Object, List<Hit>>> byKey = (a, b) -> ((Comparable) a.getKey()).compareTo(b.getKey());
        Comparator<Map.Entry<Object, List<Hit>>> result = null;
        List<Object> orders = order == null ? new ArrayList<>() : asList(order);
        if (orders.isEmpty()) {
            result = byCount.reversed();
        }
        for (Object o : orders) {
            for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                // Any key other than _count orders by bucket key, whereas Elasticsearch treats a
                // name other than _key as a sub-aggregation path to sort by.
                Comparator<Map.Entry<Object, List<Hit>>> c = "_count".equals(e.getKey()) ? byCount : byKey;
                if ("desc".equalsIgnoreCase(String.valueOf(e.getValue()))) {
                    c = c.reversed();
                }
                result = result == null ? c : result.thenComparing(c);
            }
        }
        return result.thenComparing(byKey);
    }

    // ------------------------------------------------------------------ suggesters

    private static JSONObject suggest(List<EsIndex> indices, JSONObject specs, Object sourceSpec, boolean typedKeys) {
        JSONObject out = new JSONObject(true);
        String globalText = specs.getString("text");
        for (Map.Entry<String, Object> e : specs.entrySet()) {
            if ("text".equals(e.getKey())) {
                continue;
            }
            JSONObject spec = (JSONObject) e.getValue();
            String text = spec.getString("text") != null ? spec.getString("text") : globalText;
            if (spec.containsKey("completion")) {
                String prefix = spec.getString("prefix") != null ? spec.getString("prefix") : text;
                out.put(typedKeys ? "completion#" + e.getKey() : e.getKey(),
                        entry(prefix, completion(indices, spec.getJSONObject("completion"), prefix, sourceSpec)));
            } else if (spec.containsKey("phrase")) {
                out.put(typedKeys ? "phrase#" + e.getKey() : e.getKey(),
                        entry(text, phrase(indices, spec.getJSONObject("phrase"), text)));
            } else {
                // The term suggester, which Elasticsearch supports, is refused here like any other
                // type.
                throw new EsError(400, "illegal_argument_exception", "suggester[" + e.getKey() + "] of this type is not supported");
            }
        }
        return out;
    }

    private static JSONArray entry(String text, JSONArray options) {
        JSONObject entry = new JSONObject(true);
        entry.put("text", text);
        entry.put("offset", 0);
        entry.put("length", text == null ? 0 : text.length());
        entry.put("options", options);
        JSONArray entries = new JSONArray();
        entries.add(entry);
        return entries;
    }

    /**
     * Completion: per document its best-weighted input that starts with the prefix (case and
     * punctuation ignored), highest weight first.
     */
    private static JSONArray completion(List<EsIndex> indices, JSONObject spec, String prefix, Object sourceSpec) {
        String fieldName = spec.getString("field");
        int size = spec.containsKey("size") ? spec.getIntValue("size") : 5;
        // Only the prefix is matched: the fuzzy, regex and contexts options are not read, though
        // Elasticsearch applies them.
        String wanted = normalize(prefix == null ? "" : prefix).replaceAll("^ ", "");
        List<Object[]> found = new ArrayList<>();
        for (EsIndex index : indices) {
            EsIndex.Field field = index.field(fieldName);
            if ("unmapped".equals(field.type)) {
                continue;
            }
            if (!"completion".equals(field.type)) {
                throw new EsError(400, "illegal_argument_exception", "Field [" + fieldName + "] is not a completion suggest field");
            }
            for (EsIndex.Doc doc : index.docs()) {
                String best = null;
                int bestWeight = Integer.MIN_VALUE;
                for (Object v : EsIndex.values(doc.source, field.path)) {
                    int weight = v instanceof Map && ((Map<?, ?>) v).get("weight") != null
                            ? Integer.parseInt(String.valueOf(((Map<?, ?>) v).get("weight"))) : 1;
                    List<Object> inputs = v instanceof Map ? asList(((Map<?, ?>) v).get("input")) : Collections.singletonList(v);
                    for (Object input : inputs) {
                        if (input != null && normalize(String.valueOf(input)).trim().startsWith(wanted) && weight > bestWeight) {
                            best = String.valueOf(input);
                            bestWeight = weight;
                        }
                    }
                }
                if (best != null) {
                    found.add(new Object[]{best, bestWeight, index, doc});
                }
            }
        }
        found.sort(Comparator.comparingInt((Object[] f) -> -(Integer) f[1]));
        JSONArray options = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (Object[] f : found) {
            if (options.size() >= size) {
                break;
            }
            if (spec.getBooleanValue("skip_duplicates") && !seen.add((String) f[0])) {
                continue;
            }
            JSONObject option = new JSONObject(true);
            option.put("text", f[0]);
            option.put("_index", ((EsIndex) f[2]).name);
            option.put("_id", ((EsIndex.Doc) f[3]).id);
            option.put("_score", ((Integer) f[1]).floatValue());
            JSONObject source = filterSource(((EsIndex.Doc) f[3]).source, sourceSpec);
            if (source != null) {
                option.put("_source", source);
            }
            options.add(option);
        }
        return options;
    }

    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ");
    }

    /**
     * Phrase: the text's terms with up to max_errors of them replaced by indexed terms of the field
     * within two edits (same first letter, terms of 4+ characters), scored by a smoothed unigram
     * model over the field's terms; kept when scoring above the text itself times confidence.
     */
    private static JSONArray phrase(List<EsIndex> indices, JSONObject spec, String text) {
        String fieldName = spec.getString("field");
        int size = spec.containsKey("size") ? spec.getIntValue("size") : 5;
        // Options other than field, size, max_errors, confidence and highlight, such as
        // direct_generator, collate or smoothing, are not read here, though Elasticsearch uses
        // them.
        double maxErrors = spec.containsKey("max_errors") ? spec.getDoubleValue("max_errors") : 1.0;
        double confidence = spec.containsKey("confidence") ? spec.getDoubleValue("confidence") : 1.0;
        JSONObject highlight = spec.getJSONObject("highlight");
        Map<String, Integer> frequencies = new HashMap<>();
        String analyzer = "standard";
        long total = 0;
        for (EsIndex index : indices) {
            EsIndex.Field field = index.field(fieldName);
            if ("unmapped".equals(field.type)) {
                continue;
            }
            analyzer = field.analyzer();
            for (EsIndex.Doc doc : index.docs()) {
                for (Object v : EsIndex.values(doc.source, field.path)) {
                    for (Analysis.Token t : Analysis.analyze(analyzer, String.valueOf(v))) {
                        frequencies.merge(t.term, 1, Integer::sum);
                        total++;
                    }
                }
            }
        }
        List<String> terms = new ArrayList<>();
        Analysis.analyze(analyzer, text == null ? "" : text).forEach(t -> terms.add(t.term));
        int errors = maxErrors >= 1 ? (int) maxErrors : Math.max(1, (int) (maxErrors * terms.size()));
        List<List<String>> candidates = new ArrayList<>();
        for (String term : terms) {
            List<String> c = new ArrayList<>();
            if (term.length() >= 4) {
                for (String word : frequencies.keySet()) {
                    if (!word.equals(term) && word.charAt(0) == term.charAt(0) && Analysis.editDistance(word, term) <= 2) {
                        c.add(word);
                    }
                }
            }
            c.sort(Comparator.comparingInt((String w) -> -frequencies.get(w)).thenComparing(w -> w));
            candidates.add(c.subList(0, Math.min(5, c.size())));
        }
        Map<List<String>, Double> phrases = new LinkedHashMap<>();
        expand(terms, candidates, 0, errors, new ArrayList<>(), phrases, frequencies, total);
        double inputScore = probability(terms, frequencies, total);
        List<Map.Entry<List<String>, Double>> kept = new ArrayList<>();
        for (Map.Entry<List<String>, Double> p : phrases.entrySet()) {
            if (!p.getKey().equals(terms) && p.getValue() > inputScore * confidence) {
                kept.add(p);
            }
        }
        kept.sort(Comparator.comparingDouble((Map.Entry<List<String>, Double> p) -> -p.getValue()));
        JSONArray options = new JSONArray();
        for (Map.Entry<List<String>, Double> p : kept.subList(0, Math.min(size, kept.size()))) {
            JSONObject option = new JSONObject(true);
            option.put("text", String.join(" ", p.getKey()));
            if (highlight != null) {
                List<String> marked = new ArrayList<>();
                for (int i = 0; i < terms.size(); i++) {
                    String w = p.getKey().get(i);
                    marked.add(w.equals(terms.get(i)) ? w
                            : highlight.getString("pre_tag") + w + highlight.getString("post_tag"));
                }
                option.put("highlighted", String.join(" ", marked));
            }
            option.put("score", p.getValue().floatValue());
            options.add(option);
        }
        return options;
    }

    private static void expand(List<String> terms, List<List<String>> candidates, int i, int errors, List<String> current,
            Map<List<String>, Double> out, Map<String, Integer> frequencies, long total) {
        if (i == terms.size()) {
            out.put(new ArrayList<>(current), probability(current, frequencies, total));
            return;
        }
        current.add(terms.get(i));
        expand(terms, candidates, i + 1, errors, current, out, frequencies, total);
        current.remove(current.size() - 1);
        if (errors > 0) {
            for (String c : candidates.get(i)) {
                current.add(c);
                expand(terms, candidates, i + 1, errors - 1, current, out, frequencies, total);
                current.remove(current.size() - 1);
            }
        }
    }

    private static double probability(List<String> words, Map<String, Integer> frequencies, long total) {
        double p = 1;
        for (String w : words) {
            p *= (frequencies.getOrDefault(w, 0) + 1.0) / (total + frequencies.size() + 1.0);
        }
        return p;
    }

    // ------------------------------------------------------------------ kNN

    /**
     * Exact nearest neighbours by the field's mapped similarity (cosine when not mapped), scored as
     * Elasticsearch does: cosine (1+cos)/2, dot_product (1+dot)/2, l2_norm 1/(1+d²).
     */
    static List<Hit> knn(List<EsIndex> indices, JSONObject clause, Object outerFilter) {
        String fieldName = clause.getString("field");
        JSONArray vector = clause.getJSONArray("query_vector");
        if (fieldName == null || vector == null) {
            throw new EsError(400, "parsing_exception", "[knn] requires [field] and [query_vector]");
        }
        int k = clause.containsKey("k") ? clause.getIntValue("k") : 10;
        double[] q = new double[vector.size()];
        for (int i = 0; i < q.length; i++) {
            q[i] = vector.getDoubleValue(i);
        }
        List<Object> filters = new ArrayList<>(asList(outerFilter));
        filters.addAll(asList(clause.get("filter")));
        List<Hit> hits = new ArrayList<>();
        for (EsIndex index : indices) {
            EsIndex.Field field = index.field(fieldName);
            String similarity = field.mapping != null && field.mapping.getString("similarity") != null
                    ? field.mapping.getString("similarity") : "cosine";
            docs:
            for (EsIndex.Doc doc : index.docs()) {
                for (Object f : filters) {
                    if (score(index, doc, (JSONObject) f) == null) {
                        continue docs;
                    }
                }
                List<Object> values = EsIndex.values(doc.source, field.path);
                // A document whose vector length differs from the query's is skipped silently,
                // whereas Elasticsearch rejects a query vector whose dimension count differs from
                // the field's.
                if (values.size() != q.length) {
                    continue;
                }
                double dot = 0, dd = 0, qq = 0, l2 = 0;
                for (int i = 0; i < q.length; i++) {
                    double d = new BigDecimal(String.valueOf(values.get(i))).doubleValue();
                    dot += d * q[i];
                    dd += d * d;
                    qq += q[i] * q[i];
                    l2 += (d - q[i]) * (d - q[i]);
                }
                double score;
                switch (similarity) {
                    case "l2_norm":
                        score = 1 / (1 + l2);
                        break;
                    case "dot_product":
                        score = (1 + dot) / 2;
                        break;
                    case "max_inner_product":
                        score = dot < 0 ? 1 / (1 - dot) : dot + 1;
                        break;
                    default:
                        score = (1 + dot / Math.sqrt(dd * qq)) / 2;
                }
                float boost = clause.containsKey("boost") ? clause.getFloatValue("boost") : 1f;
                hits.add(new Hit(index, doc, (float) score * boost));
            }
        }
        hits.sort(Comparator.comparingDouble((Hit h) -> -h.score));
        return new ArrayList<>(hits.subList(0, Math.min(k, hits.size())));
    }

    // ------------------------------------------------------------------ term vectors

    static JSONObject termVectors(EsIndex index, JSONObject source, List<String> fields, JSONObject options) {
        boolean positions = !options.containsKey("positions") || options.getBooleanValue("positions");
        boolean offsets = !options.containsKey("offsets") || options.getBooleanValue("offsets");
        boolean termStatistics = options.getBooleanValue("term_statistics");
        boolean fieldStatistics = !options.containsKey("field_statistics") || options.getBooleanValue("field_statistics");
        JSONObject perFieldAnalyzer = options.getJSONObject("per_field_analyzer");
        if (fields == null || fields.isEmpty()) {
            fields = new ArrayList<>();
            leafFields(index.properties, "", fields);
        }
        JSONObject vectors = new JSONObject(true);
        for (String name : fields) {
            EsIndex.Field field = index.field(name);
            if (!"text".equals(field.type) && !"keyword".equals(field.type)) {
                continue;
            }
            String analyzer = perFieldAnalyzer != null && perFieldAnalyzer.getString(name) != null
                    ? perFieldAnalyzer.getString(name) : field.analyzer();
            TreeMap<String, List<Analysis.Token>> terms = tokensByTerm(field, source, analyzer);
            if (terms.isEmpty()) {
                continue;
            }
            long docCount = 0, sumDocFreq = 0, sumTtf = 0;
            Map<String, long[]> stats = new HashMap<>();
            for (EsIndex.Doc doc : index.docs()) {
                TreeMap<String, List<Analysis.Token>> other = tokensByTerm(field, doc.source, field.analyzer());
                if (other.isEmpty()) {
                    continue;
                }
                docCount++;
                sumDocFreq += other.size();
                for (Map.Entry<String, List<Analysis.Token>> t : other.entrySet()) {
                    sumTtf += t.getValue().size();
                    long[] s = stats.computeIfAbsent(t.getKey(), x -> new long[2]);
                    s[0]++;
                    s[1] += t.getValue().size();
                }
            }
            JSONObject vector = new JSONObject(true);
            if (fieldStatistics) {
                JSONObject fs = new JSONObject(true);
                fs.put("sum_doc_freq", sumDocFreq);
                fs.put("doc_count", docCount);
                fs.put("sum_ttf", sumTtf);
                vector.put("field_statistics", fs);
            }
            JSONObject termsJson = new JSONObject(true);
            for (Map.Entry<String, List<Analysis.Token>> t : terms.entrySet()) {
                JSONObject term = new JSONObject(true);
                if (termStatistics) {
                    long[] s = stats.getOrDefault(t.getKey(), new long[2]);
                    term.put("doc_freq", s[0]);
                    term.put("ttf", s[1]);
                }
                term.put("term_freq", t.getValue().size());
                if (positions || offsets) {
                    JSONArray tokens = new JSONArray();
                    for (Analysis.Token token : t.getValue()) {
                        JSONObject tj = new JSONObject(true);
                        if (positions) {
                            tj.put("position", token.position);
                        }
                        if (offsets) {
                            tj.put("start_offset", token.start);
                            tj.put("end_offset", token.end);
                        }
                        tokens.add(tj);
                    }
                    term.put("tokens", tokens);
                }
                termsJson.put(t.getKey(), term);
            }
            vector.put("terms", termsJson);
            vectors.put(name, vector);
        }
        return vectors;
    }

    /**
     * Tokens of every value of the field, values joined as Elasticsearch does (position gap 100,
     * offset gap 1).
     */
    static List<Analysis.Token> tokens(String analyzer, List<Object> values) {
        return tokens(text -> Analysis.analyze(analyzer, text), values);
    }

    /** The same, with the analysis given as a function of one value's text. */
    static List<Analysis.Token> tokens(Function<String, List<Analysis.Token>> analysis, List<Object> values) {
        List<Analysis.Token> out = new ArrayList<>();
        int positionBase = 0;
        int offsetBase = 0;
        for (Object v : values) {
            String text = String.valueOf(v);
            List<Analysis.Token> tokens = analysis.apply(text);
            int last = -1;
            for (Analysis.Token t : tokens) {
                Analysis.Token shifted = new Analysis.Token(t.term, t.start + offsetBase, t.end + offsetBase, t.type);
                shifted.position = t.position + positionBase;
                last = shifted.position;
                out.add(shifted);
            }
            positionBase = (last < 0 ? positionBase : last + 1) + 100;
            offsetBase += text.length() + 1;
        }
        return out;
    }

    private static TreeMap<String, List<Analysis.Token>> tokensByTerm(EsIndex.Field field, Map<String, Object> source, String analyzer) {
        TreeMap<String, List<Analysis.Token>> terms = new TreeMap<>();
        for (Analysis.Token t : tokens(analyzer, EsIndex.values(source, field.path))) {
            terms.computeIfAbsent(t.term, x -> new ArrayList<>()).add(t);
        }
        return terms;
    }

    private static void leafFields(JSONObject properties, String prefix, List<String> out) {
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            JSONObject m = (JSONObject) e.getValue();
            if (m.getJSONObject("properties") != null) {
                leafFields(m.getJSONObject("properties"), prefix + e.getKey() + ".", out);
            } else {
                out.add(prefix + e.getKey());
            }
        }
    }

    // ------------------------------------------------------------------ _source filtering

    /**
     * The _source a request asked for: null for false, the whole source for true or nothing,
     * otherwise the includes/excludes (wildcards allowed) applied to a copy.
     */
    static JSONObject filterSource(JSONObject source, Object spec) {
        if (spec == null || Boolean.TRUE.equals(spec)) {
            return source;
        }
        if (Boolean.FALSE.equals(spec) || "false".equals(spec)) {
            return null;
        }
        List<Object> includes;
        List<Object> excludes = new ArrayList<>();
        if (spec instanceof JSONObject) {
            JSONObject o = (JSONObject) spec;
            includes = asList(o.containsKey("includes") ? o.get("includes") : o.get("include"));
            excludes = asList(o.containsKey("excludes") ? o.get("excludes") : o.get("exclude"));
        } else {
            includes = asList(spec);
        }
        if (includes.isEmpty() && excludes.isEmpty()) {
            return source;
        }
        return filter(source, "", patterns(includes), patterns(excludes));
    }

    private static List<Pattern> patterns(List<Object> globs) {
        List<Pattern> out = new ArrayList<>();
        for (Object g : globs) {
            out.add(Pattern.compile(Pattern.quote(String.valueOf(g)).replace("*", "\\E.*\\Q")));
        }
        return out;
    }

    private static JSONObject filter(Map<String, Object> map, String prefix, List<Pattern> includes, List<Pattern> excludes) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String path = prefix + e.getKey();
            if (excludes.stream().anyMatch(p -> p.matcher(path).matches())) {
                continue;
            }
            Object v = e.getValue();
            boolean included = includes.isEmpty() || includes.stream().anyMatch(p -> p.matcher(path).matches());
            List<Pattern> inner = included ? new ArrayList<>() : includes;
            if (v instanceof Map && (!included || !excludes.isEmpty())) {
                JSONObject sub = filter((Map<String, Object>) v, path + ".", inner, excludes);
                if (included || !sub.isEmpty()) {
                    out.put(e.getKey(), sub);
                }
            } else if (included) {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        if (o == null) {
            return new ArrayList<>();
        }
        if (o instanceof Collection) {
            return new ArrayList<>((Collection<Object>) o);
        }
        List<Object> one = new ArrayList<>();
        one.add(o);
        return one;
    }
}
