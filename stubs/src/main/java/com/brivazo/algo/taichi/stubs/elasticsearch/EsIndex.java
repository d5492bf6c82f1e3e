// Part of the stand-in for an Elasticsearch server, used by the SDK (taichi-sdk) and its tests.
package com.brivazo.algo.taichi.stubs.elasticsearch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Elasticsearch stand-in used by the SDK (taichi-sdk): one index, its documents in the
 * order they were put, and its mapping. Fields not mapped when a document comes in get
 * Elasticsearch's dynamic mapping (string: text with a keyword sub-field, integer: long, other
 * number: float, boolean, object).
 */
final class EsIndex {

    static final class Doc {
        final String id;
        final long version;
        final long seqNo;
        final JSONObject source;

        Doc(String id, long version, long seqNo, JSONObject source) {
            this.id = id;
            this.version = version;
            this.seqNo = seqNo;
            this.source = source;
        }
    }

    /**
     * A field as a query names it: where its values sit in _source, and its mapped type ("unmapped"
     * when the index has never seen it).
     */
    static final class Field {
        final String path;
        final String type;
        final JSONObject mapping;

        Field(String path, String type, JSONObject mapping) {
            this.path = path;
            this.type = type;
            this.mapping = mapping;
        }

        String analyzer() {
            if ("keyword".equals(type)) {
                return "keyword";
            }
            return mapping != null && mapping.getString("analyzer") != null ? mapping.getString("analyzer") : "standard";
        }

        boolean isNumeric() {
            return type.matches("long|integer|short|byte|double|float|half_float|scaled_float|unsigned_long");
        }

        boolean isIntegral() {
            return type.matches("long|integer|short|byte|unsigned_long");
        }
    }

    final String name;
    final JSONObject properties = new JSONObject(true);
    private final Map<String, Doc> docs = new LinkedHashMap<>();
    private long seqNo;

    EsIndex(String name, JSONObject mappings) {
        this.name = name;
        // Only properties are kept from the given mappings, so a dynamic setting of false or
        // strict has no effect in this stub, while Elasticsearch would leave new fields unmapped
        // or reject the document.
        if (mappings != null && mappings.getJSONObject("properties") != null) {
            properties.putAll(mappings.getJSONObject("properties"));
        }
    }

    synchronized Doc put(String id, JSONObject source) {
        Doc old = docs.get(id);
        Doc doc = new Doc(id, old == null ? 1 : old.version + 1, seqNo++, source);
        docs.put(id, doc);
        mapDynamic(properties, source);
        return doc;
    }

    synchronized Doc get(String id) {
        return docs.get(id);
    }

    synchronized List<Doc> docs() {
        return new ArrayList<>(docs.values());
    }

    synchronized Field field(String name) {
        String[] parts = name.split("\\.");
        JSONObject props = properties;
        JSONObject node = null;
        for (int i = 0; i < parts.length; i++) {
            JSONObject next = props == null ? null : props.getJSONObject(parts[i]);
            if (next == null && node != null && i == parts.length - 1 && node.getJSONObject("fields") != null
                    && node.getJSONObject("fields").getJSONObject(parts[i]) != null) {
                // a multi-field such as "brand.keyword" reads the values of "brand"
                JSONObject sub = node.getJSONObject("fields").getJSONObject(parts[i]);
                return new Field(name.substring(0, name.length() - parts[i].length() - 1), sub.getString("type"), sub);
            }
            if (next == null) {
                return new Field(name, "unmapped", null);
            }
            node = next;
            props = node.getJSONObject("properties");
        }
        String type = node.getString("type") != null ? node.getString("type") : "object";
        return new Field(name, type, node);
    }

    private static void mapDynamic(JSONObject props, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object v = first(e.getValue());
            if (v == null) {
                continue;
            }
            // An existing mapping is never checked against the incoming value, so a string put
            // into a long field is accepted here, whereas Elasticsearch rejects that document with
            // a mapping error.
            JSONObject mapping = props.getJSONObject(e.getKey());
            if (mapping == null) {
                mapping = new JSONObject(true);
                if (v instanceof Map) {
                    mapping.put("properties", new JSONObject(true));
                } else if (v instanceof String) {
                    mapping.put("type", "text");
                    JSONObject keyword = new JSONObject(true);
                    keyword.put("type", "keyword");
                    keyword.put("ignore_above", 256);
                    JSONObject fields = new JSONObject(true);
                    fields.put("keyword", keyword);
                    mapping.put("fields", fields);
                } else if (v instanceof Boolean) {
                    mapping.put("type", "boolean");
                } else if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
                    mapping.put("type", "long");
                } else {
                    mapping.put("type", "float");
                }
                props.put(e.getKey(), mapping);
            }
            if (v instanceof Map && mapping.getJSONObject("properties") != null) {
                for (Object o : flat(e.getValue())) {
                    if (o instanceof Map) {
                        mapDynamic(mapping.getJSONObject("properties"), (Map<String, Object>) o);
                    }
                }
            }
        }
    }

    private static Object first(Object v) {
        List<Object> all = flat(v);
        for (Object o : all) {
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    private static List<Object> flat(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                out.addAll(flat(o));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    /**
     * Every leaf value under a dotted path, arrays (also arrays of objects) flattened; nulls left
     * out.
     */
    static List<Object> values(Map<String, Object> source, String path) {
        List<Object> out = new ArrayList<>();
        collect(source, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object node, String[] parts, int i, List<Object> out) {
        if (node == null) {
            return;
        }
        if (node instanceof Collection) {
            for (Object o : (Collection<?>) node) {
                collect(o, parts, i, out);
            }
            return;
        }
        if (i == parts.length) {
            out.add(node);
            return;
        }
        if (node instanceof Map) {
            collect(((Map<?, ?>) node).get(parts[i]), parts, i + 1, out);
        }
    }
}
