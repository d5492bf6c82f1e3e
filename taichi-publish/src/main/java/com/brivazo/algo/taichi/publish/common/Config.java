/*
 * Loads a properties resource through the context class loader once, at construction, and exposes
 * its entries as a plain string map.
 */
package com.brivazo.algo.taichi.publish.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config extends Properties {

    private static final Logger log = LoggerFactory.getLogger(Config.class);

    public Config(String configFile) throws Exception {
        load(configFile);
    }

    /**
     * Any failure is logged and rethrown unchecked, so no Config is ever left half-loaded. This
     * includes a missing resource, whose null stream makes Properties.load throw.
     */
    private void load(String configFile) throws Exception {
        try (
            InputStream inputStream =
                Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile)) {
            load(inputStream);
        } catch (Exception e) {
            log.error("failed to load hdfs config", e);
            throw new RuntimeException(e);
        }
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<Object, Object> entry : this.entrySet()) {
            map.put(entry.getKey().toString(), entry.getValue().toString());
        }
        return map;
    }
}
