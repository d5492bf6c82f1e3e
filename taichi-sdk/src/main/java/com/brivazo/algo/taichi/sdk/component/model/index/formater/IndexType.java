/*
 * Names the index layouts by the text codes "kv", "kvv" and "unknown"; getIndexType looks a code
 * up and returns null, not UNKNOWN, for any code not listed.
 */
package com.brivazo.algo.taichi.sdk.component.model.index.formater;

import java.util.HashMap;
import java.util.Map;

public enum IndexType {

  KV("kv"),
  KVV("kvv"),
  UNKNOWN("unknown"),;

  private String name;

  private static Map<String, IndexType> indexTypeMap;

  static {
    indexTypeMap = new HashMap<>();
    for (IndexType indexType : IndexType.values()) {
      indexTypeMap.put(indexType.name, indexType);
    }
  }

  IndexType(String name) {
    this.name = name;
  }

  public static IndexType getIndexType(String typeName) {
    return indexTypeMap.get(typeName);
  }

  public String getName() {
    return name;
  }

}
