package com.brivazo.algo.taichi.publish.domain;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 发布内容的标识: 类型、键和版本。History keeps each version once and the latest is copied from
 * it, so a header made without a version gets a new one of its own (time of creation plus a
 * sequence number), and every publish of it is stored as a new version.
 */
public class Header {

    private static final AtomicLong VERSION_SEQ = new AtomicLong(0);

    private String typeName;

    private String[] keys;

    private String version;

    public Header() {
        this.version = System.currentTimeMillis() + "-" + VERSION_SEQ.incrementAndGet();
    }

    public Header(String typeName, String[] keys, String version) {
        this.typeName = typeName;
        this.keys = keys;
        this.version = version;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public String getVersion() {
        return version;
    }
}
