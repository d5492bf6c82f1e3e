/*
 * Contract for a source that loads named index data, exposes it per feature and releases it.
 */
package com.brivazo.algo.taichi.sdk.component.model.index;

import java.util.Map;

public interface IndexLoader {

  public boolean load() throws Exception;

  public IndexData getIndexData(String feature);

  public Map<String, IndexData> getIndexDatas();

  public void release();

}
