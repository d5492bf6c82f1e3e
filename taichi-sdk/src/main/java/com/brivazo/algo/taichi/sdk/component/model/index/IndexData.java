/*
 * Read-only view of one named, typed index: its size, its key set, value lookup with an optional
 * default, and checks for a key or a key-value pair.
 */
package com.brivazo.algo.taichi.sdk.component.model.index;

import java.util.Set;

public interface IndexData {

  public String getIndexName();

  public String getIndexType();

  public Integer getIndexSize();

  public <K> Set<K> getIndexKeys();

  public <K, V> V getIndexValue(K key, V defaultValue);

  public <K, V> V getIndexValue(K key);

  public <K, V> boolean checkIndex(K key, V value);

  public <K> boolean checkIndex(K key);

  public boolean inValid();

}
