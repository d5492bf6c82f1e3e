/*
 * Wraps an IndexLoader built from a model directory and answers per-feature lookups from a local
 * map that load() fills. Before a successful load(), or after release(), every feature is absent:
 * sizes read 0, values fall back to the default or null, and checks return false. getStatus
 * summarises each loaded index under its own name for reporting.
 */
package com.brivazo.algo.taichi.sdk.component.model.index;

import com.brivazo.algo.taichi.sdk.component.model.index.local.IndexLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TfIndexData {

  private IndexLoader indexLocal;
  private Map<String, IndexData> indexDatas;

  public TfIndexData(String modelPath) {
    // Trailing slashes are stripped, so "models/x/" and "models/x" give IndexLocal the same path.
    modelPath = StringUtils.stripEnd(modelPath, "/");
    this.indexLocal = new IndexLocal(modelPath);
    this.indexDatas = new HashMap<>();
  }

  public boolean load() throws Exception {
    if (this.indexLocal.load()) {
      // Entries are copied into this object's own map; a failed load leaves that map unchanged.
      this.indexDatas.putAll(this.indexLocal.getIndexDatas());
      return true;
    } else {
      return false;
    }
  }

  public Set<String> getIndexNames() {
    return this.indexDatas.keySet();
  }

  public Integer getIndexSize(String feature) {
    IndexData indexData = this.indexDatas.get(feature);
    return null == indexData ? 0 : indexData.getIndexSize();
  }

  public <K, V> V getIndexValue(String feature, K key, V defaultValue) {
    IndexData indexData = this.indexDatas.get(feature);
    return null == indexData ? defaultValue : indexData.getIndexValue(key, defaultValue);
  }

  public <K, V> V getIndexValue(String feature, K key) {
    IndexData indexData = this.indexDatas.get(feature);
    return null == indexData ? null : indexData.getIndexValue(key);
  }

  public IndexData getIndexData(String feature) {
    return this.indexDatas.get(feature);
  }

  public <K, V> boolean checkIndex(String feature, K key, V value) {
    IndexData indexData = this.indexDatas.get(feature);
    return null != indexData && indexData.checkIndex(key, value);
  }

  public <K> boolean checkIndex(String feature, K key) {
    IndexData indexData = this.indexDatas.get(feature);
    return null != indexData && indexData.checkIndex(key);
  }

  public Map<String, Object> getStatus() {
    // Keyed by getIndexName rather than by the feature key used in indexDatas, so two indexes
    // reporting the same name leave only one entry.
    Map<String, Object> status = new HashMap<>(this.indexDatas.size());
    for (IndexData indexData : this.indexDatas.values()) {
      Map<String, Object> indexStatus = new HashMap<>(2);
      indexStatus.put("type", indexData.getIndexType());
      indexStatus.put("size", indexData.getIndexSize());
      status.put(indexData.getIndexName(), indexStatus);
    }
    return status;
  }

  public void release() {
    if (null != this.indexDatas) {
      // The local map is cleared before the loader is released, so lookups made afterwards behave
      // as for an unknown feature.
      this.indexDatas.clear();
    }
    if (null != this.indexLocal) {
      this.indexLocal.release();
    }
  }

}
