/*
 * Holds the indexes read from a model directory's "data" folder in memory, keyed by index name,
 * and answers lookups against them. load asks IndexLocalLoader to parse every matching file, wraps
 * each parsed reader in an IndexLocalData, and drops any whose map is null. getIndexData,
 * getIndexDatas and release then all work on that one shared map, so lookups return null until
 * load has run.
 */
package com.brivazo.algo.taichi.sdk.component.model.index.local;

import com.brivazo.algo.taichi.sdk.component.model.index.IndexData;
import com.brivazo.algo.taichi.sdk.component.model.index.IndexLoader;
import com.brivazo.algo.taichi.sdk.component.model.index.formater.IndexType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexLocal implements IndexLoader {

    private static final Logger log = LoggerFactory.getLogger(IndexLocal.class);

    private String modelPath;
    // 存储的数据集合
    private Map<String, IndexData> indexDatas;

    public IndexLocal(String modelPath) {
        // Every trailing slash is stripped so the "/data" suffix added in load never doubles:
        // "/models/m1//" becomes "/models/m1", and load reads "/models/m1/data".
        this.modelPath = StringUtils.stripEnd(modelPath, "/");
        this.indexDatas = new HashMap<String, IndexData>();
    }

    @Override
    public boolean load() throws Exception {
        // Any IOException from the loader, such as a file with too many bad lines, propagates out
        // of load, and nothing from this call is added, because the loader builds its whole result
        // before returning.
        Map<String, IndexLocalLoader.IndexLocalReader> indexDatas = IndexLocalLoader.loadIndexFiles(modelPath + "/data");
        IndexData indexData;
        for (IndexLocalLoader.IndexLocalReader indexLocalReader : indexDatas.values()) {
            indexData = new IndexLocalData(indexLocalReader);
            if (indexData.inValid()) {
                continue;
            }
            // The map is not cleared first, so a second load overwrites entries with the same name
            // and keeps the rest; only release empties it.
            this.indexDatas.put(indexData.getIndexName(), indexData);
        }
        return true;
    }

    @Override
    public IndexData getIndexData(String feature) {
        return null == this.indexDatas ? null : this.indexDatas.get(feature);
    }

    @Override
    public Map<String, IndexData> getIndexDatas() {
        // Returns the live map rather than a copy, so a caller's changes show up in later lookups.
        return this.indexDatas;
    }

    @Override
    public void release() {
        if (null != this.indexDatas) {
            this.indexDatas.clear();
        }
    }

    /**
     * 封装本地获取数据集合
     */
    class IndexLocalData implements IndexData {

        String feature;

        private String dataType;

        private IndexType indexType;

        // 存储结果集合
        Map<?, ?> featureIndex;

        public IndexLocalData(IndexLocalLoader.IndexLocalReader indexLocalReader) {
            this.feature = indexLocalReader.getFeature();
            this.dataType = indexLocalReader.getDataType();
            this.indexType = indexLocalReader.getIndexType();
            this.featureIndex = indexLocalReader.getFeatureIndex();
        }

        @Override
        public String getIndexName() {
            return this.feature;
        }

        @Override
        public String getIndexType() {
            // Built from the reader's data type name and the lower-cased enum name: a data type
            // name "abc" with index type KVV yields "abc.index.kvv".
            return this.dataType + ".index." + this.indexType.name().toLowerCase();
        }

        @Override
        public Integer getIndexSize() {
            return null == featureIndex ? 0 : featureIndex.size();
        }

        @Override
        public <K> Set<K> getIndexKeys() {
            return (Set<K>) SetUtils.unmodifiableSet(featureIndex.keySet());
        }

        @Override
        public <K, V> V getIndexValue(K key, V defaultValue) {
            if (null == this.featureIndex) {
                return defaultValue;
            }
            V value = (V) this.featureIndex.get(key);
            // A key stored with a null value cannot be told apart from a missing key; both give
            // defaultValue.
            return null == value ? defaultValue : value;
        }

        @Override
        public <K,V> V getIndexValue(K key) {
            return getIndexValue(key, null);
        }

        @Override
        public <K, V> boolean checkIndex(K key, V value) {
            if (null == this.featureIndex) {
                return false;
            }
            // With a null value only the key's presence is checked; otherwise value.equals
            // decides, so a missing key gives false.
            return null == value ? this.featureIndex.containsKey(key) : value.equals(this.featureIndex.get(key));
        }

        @Override
        public <K> boolean checkIndex(K key) {
            return checkIndex(key, null);
        }

        @Override
        public boolean inValid() {
            // A null map means the loader could not read the file as a regular file; load skips
            // such entries.
            return null == featureIndex;
        }

        public String getFeature() {
            return feature;
        }
    }
}
