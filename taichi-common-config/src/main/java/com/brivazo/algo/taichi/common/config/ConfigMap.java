/*
 * Wraps a String-keyed map as an IConfiguration in one of two modes chosen by the factories: a
 * mutable copy that accepts put and remove, or a read-only view over the caller's map. Every
 * lookup treats a null or blank key as absent, and put rejects it along with any null value. A
 * hash is cached in the hash field and reset by each mutation. equals and hashCode compare entries
 * only, so a mutable map and an immutable map with the same entries are equal and hash alike.
 */
package com.brivazo.algo.taichi.common.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConfigMap implements IConfiguration {
    private final Map<String, Object> map;
    private final boolean immutable;
    /**
     * The value -1 marks that no hash is cached; hashCode stores its last sum here, and put and
     * remove reset it.
     */
    private int hash = -1;


    private ConfigMap(boolean immutable, Map<String, ?> m) {
        this.immutable = immutable;
        // Immutable mode keeps a read-only view, so later changes to m show through it. Mutable
        // mode copies m, so changes made here never reach the caller's map.
        if (immutable) {
            this.map = Collections.unmodifiableMap(m);
        } else {
            this.map = new HashMap<>(m);
        }
    }

    public static ConfigMap newMutableConfigMap() {
        return new ConfigMap(false, new HashMap<>());
    }

    public static ConfigMap newMutableConfigMap(Map<String, ?> m) {
        return new ConfigMap(false, m);
    }

    public static ConfigMap newImmutableConfigMap(Map<String, ?> m) {
        return new ConfigMap(true, m);
    }

    @Override
    public Object get(String key) {
        if (isInvalidKey(key)) {
            return null;
        }
        return map.get(key);
    }

    public ConfigMap getConfigMap(String key) {
        Object result = get(key);
        if (result instanceof ConfigMap) {
            return (ConfigMap) result;
        } else if (result instanceof Map) {
            // A nested plain Map is wrapped in the same mode as this map. In mutable mode the
            // wrapper is a copy, so writes to it do not reach the nested map stored here.
            if (immutable) {
                return newImmutableConfigMap((Map<String, ?>) result);
            }
            return newMutableConfigMap((Map<String, ?>) result);
        }
        return null;
    }

    public void put(String key, Object val) {
        if (immutable) {
            throw cannotMutableException();
        }
        if (isInvalidKey(key) || isInvalidValue(val)) {
            throw illegalKeyOrValueException();
        }
        resetHashCache();
        map.put(key, val);
        resetHashCache();
    }

    @Override
    public boolean containsKey(String key) {
        return isInvalidKey(key) ? false : map.containsKey(key);
    }

    /**
     * There is no immutable check here: on an immutable map, the unmodifiable view itself throws
     * UnsupportedOperationException on remove.
     */
    public Object remove(String key) {
        if (isInvalidKey(key)) {
            return null;
        }
        Object remove = map.remove(key);
        resetHashCache();
        return remove;
    }

    public boolean isImmutable() {
        return immutable;
    }

    public ConfigMap toImmutableConfigMap() {
        if (immutable) {
            return this;
        }
        // The result is a read-only view of this map's own backing map, so later puts on this
        // mutable map are visible through it.
        return new ConfigMap(true, map);
    }

    public ConfigMap toMutableConfigMap() {
        return new ConfigMap(false, map);
    }

    public int size() {
        return this.map.size();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ConfigMap)) {
            return false;
        }
        ConfigMap m = (ConfigMap) o;
        if (m.size() != size()) {
            return false;
        }

        try {

            Iterator<Map.Entry<String, Object>> i = map.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Object> e = i.next();
                String key = e.getKey();
                Object value = e.getValue();
                if (value == null) {
                    // A null value matches only when the other map holds the same key with a null
                    // value, not when the key is missing there.
                    if (!(m.get(key) == null && m.containsKey(key))) {
                        return false;
                    }
                } else {
                    if (!value.equals(m.get(key))) {
                        return false;
                    }
                }
            }

        } catch (ClassCastException unused) {
            return false;
        } catch (NullPointerException unused) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only positive sums are cached. A map whose sum is zero or negative recomputes on every
        // call, as does an immutable view, whose source map may change under it.
        if (hash > 0 && !immutable) {
            return hash;
        }

        // Summing the entry hashes makes the result independent of iteration order, so an empty
        // map gives 101.
        int h = 101;
        Iterator<Map.Entry<String, Object>> i = map.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> entry = i.next();
            h += entry.hashCode();
        }
        hash = h;
        return h;
    }

    @Override
    public String toString() {
        Iterator<Map.Entry<String, Object>> i = map.entrySet().iterator();
        String type = immutable ? "ImmutableConfigMap" : "MutableConfigMap";
        if (!i.hasNext()) {
            return type + "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(type).append('{');
        for (; ; ) {
            Map.Entry<String, Object> e = i.next();
            String key = e.getKey();
            Object value = e.getValue();
            sb.append(key);
            sb.append('=');
            // Printing this map inside itself would recurse without end, so a self reference is
            // written as a placeholder. For example, entries a=1 and b=2 print as
            // MutableConfigMap{a=1, b=2}.
            sb.append(value == this ? "(this " + type + ")" : value);
            if (!i.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }


    private void resetHashCache() {
        this.hash = -1;
    }

    private boolean isInvalidKey(String key) {
        // Whitespace-only keys such as " " count as invalid, the same as null or empty keys.
        return key == null || key.trim().isEmpty();
    }

    private boolean isInvalidValue(Object value) {
        return value == null;
    }

    private UnsupportedOperationException cannotMutableException() {
        return new UnsupportedOperationException("ImmutableConfigMap cannot be updated! Use `toMutableConfigMap()` to get a MutableConfigMap.");
    }

    private IllegalArgumentException illegalKeyOrValueException() {
        return new IllegalArgumentException("ConfigMap key or value cannot be blank!");
    }
}
