/*
 * Builds store paths for a type's latest and versioned history entries, addressed by marshalled
 * key parts.
 */
package com.brivazo.algo.taichi.publish.store;

/**
 * uri构造接口, 不同版本的具体唯一标识: 同一分区表不同版本, 同一文件不同版本
 */
public interface URIBuilder {

    String lastest(String typeName);

    String lastest(String typeName, String[] key);

    String history(String typeName);

    String history(String typeName, String version, String[] key);
}
