/*
 * Both loaders find resources through the thread's context class loader, falling back to this
 * class's loader, and each call returns new Properties. loadYaml parses one YAML document and
 * flattens nested maps recursively, so {a: {b: 1}} becomes a.b=1.
 */
package com.brivazo.algo.taichi.sdk.util;

import org.yaml.snakeyaml.Yaml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Loads settings files from the classpath by name without extension: "x" reads x.properties, or
 * x.yaml (else x.yml) with the YAML tree flattened to dotted keys and string values.
 */
public class PropertiesUtil {

    public static Properties loadProperties(String name) throws IOException {
        // Without ignoreMissing, an absent file throws FileNotFoundException.
        return loadProperties(name, false);
    }

    /**
     * With ignoreMissing, a file that is not on the classpath gives empty Properties.
     */
    public static Properties loadProperties(String name, boolean ignoreMissing) throws IOException {
        Properties properties = new Properties();
        // try-with-resources accepts a null stream and skips close for it, so the null check can
        // sit inside the block.
        try (InputStream in = open(name + ".properties")) {
            if (in == null) {
                if (ignoreMissing) {
                    return properties;
                }
                throw new FileNotFoundException(name + ".properties");
            }
            // Reading through a UTF-8 reader avoids the ISO-8859-1 decoding that
            // Properties.load(InputStream) applies.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    /**
     * Lists become their items joined by ",", so they read back with getStringList(key, ",").
     */
    public static Properties loadYaml(String name) throws IOException {
        InputStream in = open(name + ".yaml");
        if (in == null) {
            in = open(name + ".yml");
        }
        if (in == null) {
            throw new FileNotFoundException(name + ".yaml");
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            // A root that is a scalar or a list, or an empty document (null root), gives empty
            // Properties.
            if (root instanceof Map) {
                flatten("", (Map<?, ?>) root, properties);
            }
        }
        return properties;
    }

    private static void flatten(String prefix, Map<?, ?> map, Properties properties) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A non-string key becomes text through concatenation, e.g. key 1 under a gives "a.1".
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                flatten(key + ".", (Map<?, ?>) value, properties);
            } else if (value instanceof Collection) {
                // For example, [1, 2] becomes "1,2", and a null item becomes "null".
                properties.setProperty(key, ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(",")));
            } else if (value != null) {
                properties.setProperty(key, String.valueOf(value));
            }
        }
    }

    private static InputStream open(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context class loader can be null, for instance on threads created by native code.
        if (loader == null) {
            loader = PropertiesUtil.class.getClassLoader();
        }
        return loader.getResourceAsStream(resource);
    }
}
