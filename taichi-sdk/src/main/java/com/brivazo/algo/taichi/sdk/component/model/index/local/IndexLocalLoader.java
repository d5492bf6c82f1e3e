/*
 * Finds index files in a directory by their names, parses each one into an in-memory map, and
 * returns the maps keyed by feature name. loadIndexFiles lists the directory and uses indexReg to
 * pull the feature name, data type and index kind out of each file name. It resolves the key and
 * value classes through IndexDataType and hands each file to the private loadIndexFile. That
 * method reads one "key value" pair per line and converts both sides with IndexDataFormater.
 * Results are wrapped in IndexLocalReader, which IndexLocal turns into lookup objects.
 */
package com.brivazo.algo.taichi.sdk.component.model.index.local;

import com.brivazo.algo.taichi.sdk.component.model.index.formater.IndexDataFormater;
import com.brivazo.algo.taichi.sdk.component.model.index.formater.IndexDataType;
import com.brivazo.algo.taichi.sdk.component.model.index.formater.IndexType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexLocalLoader {

    private static final Logger log = LoggerFactory.getLogger(IndexLocalLoader.class);

    private static final String ENCODING = "UTF-8";

    /**
     * Group 1 is the feature name (word characters, no dots), group 2 the data type name, group 3
     * "kv" or "kvv", and group 5 the digits after a dash. So "user_age.abc.index.kv" gives feature
     * "user_age", type "abc", kind kv and no length, while "tags.abc.index.kvv-3" also gives
     * length 3.
     */
    private static final Pattern indexReg = Pattern.compile("^([\\w_]+)\\.([a-z\\d]+)\\.index\\.(kv|kvv)(-([\\d]+))?$");


    /**
     * 装载数据到内存
     */
    private static <K, V> Map<K, V> loadIndexFile(File indexFile,
                                                  Class<K> kClazz, Class<V> vClazz, int indexLen) throws IOException {
        // A missing path or a directory yields null rather than an exception; the caller stores
        // that null, and IndexLocal later drops it as invalid.
        if (!indexFile.exists() || !indexFile.isFile()) {
            log.error("load indexFile#{} with invalid", indexFile.getPath());
            return null;
        }

        Map<K, V> indexData = new HashMap<>();
        String lineData;
        int lineSize = 0;
        int errorSize = 0;
        long startTime = System.currentTimeMillis();
        InputStreamReader reader = new InputStreamReader(new FileInputStream(indexFile), ENCODING);
        BufferedReader bufferedReader = new BufferedReader(reader);
        try {
            while ((lineData = bufferedReader.readLine()) != null) {
                ++lineSize;
                // Blank lines are skipped but were already counted in lineSize, so they lower the
                // error ratio.
                lineData = StringUtils.strip(lineData);
                if (StringUtils.isEmpty(lineData)) {
                    continue;
                }
                // At most two parts are taken, split on spaces or tabs: "k v1 v2" gives key "k"
                // and value "v1 v2", while a line holding only a key gives one part and counts as
                // an error.
                String[] dataArr = StringUtils.split(lineData, " \t", 2);
                if (2 != dataArr.length) {
                    ++errorSize;
                    log.warn("invalid.size#{} line.kv(v-*)#{}", errorSize, lineData);
                    int spendTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    // While reading, the file is abandoned only once more than 60 seconds have
                    // passed and over 30% of the lines so far were bad; faster reads are judged
                    // only after the last line.
                    if (spendTime > 60 && errorSize * 1.0 / lineSize > 0.3) {
                        throw new IOException("index.file#" + indexFile.getName() + "with too many invalid data(" +
                                "read.size#" + lineSize + ", error.size#" + errorSize + ") in the past " + spendTime + "s");
                    }
                    continue;
                }
                // A key that appears twice keeps the value from its last line. indexLen goes to
                // the value formatter and is 1 for kv files.
                indexData.put(IndexDataFormater.format(kClazz, dataArr[0]),
                        IndexDataFormater.format(vClazz, dataArr[1], indexLen));
            }
            // Example: 10 lines with 4 bad gives 0.4 and an exception. An empty file gives 0/0,
            // which is NaN, so the check fails and an empty map is returned.
            if (errorSize * 1.0 / lineSize > 0.3) {
                throw new IOException("index.file#" + indexFile.getName() + "with too many invalid data(" +
                        "read.size#" + lineSize + ", error.size#" + errorSize);
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and file stream, and this
            // runs on the error path too.
            bufferedReader.close();
        }
        int spendTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        log.info("load indexFile#{} with line.size#{}, error#{}, spend.time#{}s",
                indexFile.getPath(), lineSize, errorSize, spendTime);
        return indexData;
    }

    /**
     * Public entry for a single file, using an index length of 1, the same value used for kv
     * files.
     */
    public static <K, V> Map<K, V> loadIndexFile(String indexFilePath, Class<K> kClazz, Class<V> vClazz) throws IOException {
        File indexFile = new File(indexFilePath);
        return loadIndexFile(indexFile, kClazz, vClazz, 1);
    }


    /**
     * 装载index文件夹目录下所有
     */
    public static Map<String, IndexLocalReader> loadIndexFiles(String dataPath, IndexDataType indexDataType) throws IOException {

        Map<String, IndexLocalReader> indexFilesMap = new HashMap<>();
        Map<?, ?> indexFileMap;

        File dataRoot = new File(dataPath);
        // A missing or non-directory path gives an empty map, not an error.
        if (!dataRoot.exists() || !dataRoot.isDirectory()) {
            log.warn("load data.path#{} is invalid", dataPath);
            return indexFilesMap;
        }
        File[] indexFiles = dataRoot.listFiles();
        if (null == indexFiles || 0 == indexFiles.length) {
            log.warn("data.index files#{}/* is empty", dataRoot.getPath());
            return indexFilesMap;
        }

        for (File indexFile : indexFiles) {
            if (!indexFile.isFile()) {
                continue;
            }
            String fileName = indexFile.getName();
            Matcher matcher = indexReg.matcher(fileName);
            // Because the pattern is anchored at both ends, find acts as a whole-name match; names
            // that don't fit are ignored without a log line.
            if (!matcher.find()) {
                continue;
            }

            log.info("find data.index#{}", fileName);
            String feature = matcher.group(1);
            IndexType indexType = IndexType.getIndexType(matcher.group(3));
            // A kvv file name must end in "-N". Without it group 5 is null, indexLen stays null and
            // the file is skipped below, so the other files still load.
            Integer indexLen = IndexType.KVV.equals(indexType) ? (null == matcher.group(5) ? null : Integer.valueOf(matcher.group(5))) : Integer.valueOf(1);
            // kvv 索引对应的数据类型名带 "-v" 后缀
            IndexDataType currDataType = IndexDataType.getIndexDataType(
                    IndexType.KVV.equals(indexType) ? matcher.group(2) + "-v" : matcher.group(2));
            // A file is skipped when its data type name is unknown, when a kvv file lacks its
            // length, or when a filter type was given and differs.
            if (null == currDataType || null == indexLen
                    || (null != indexDataType && !currDataType.equals(indexDataType))) {
                log.warn("unknown data.index#{}, index-type#{}", fileName, indexDataType);
                continue;
            }

            // An IOException here ends the whole scan, so no map is returned even for files read
            // before it.
            indexFileMap = loadIndexFile(indexFile, currDataType.getFromClazz(), currDataType.getToClazz(), indexLen);
            log.info("load data.index#{} index-type#{} success", feature, currDataType);
            // Two files with the same feature name but different types overwrite each other, and
            // which one stays depends on the listFiles order, which is not fixed.
            indexFilesMap.put(feature, new IndexLocalReader(feature, currDataType, indexType, indexFileMap));
        }

        return indexFilesMap;
    }

    /**
     * 装载index文件夹目录下所有
     */
    public static Map<String, IndexLocalReader> loadIndexFiles(String dataPath) throws IOException {
        // With no filter, files of every known data type are loaded.
        return loadIndexFiles(dataPath, null);
    }

    @Data
    public static class IndexLocalReader {
        private String feature;
        private String dataType;
        private IndexType indexType;
        private IndexDataType indexDataType;
        private Map<?, ?> featureIndex;

        /**
         * dataType keeps the type's name as a string, which IndexLocal.getIndexType uses to build
         * its label.
         */
        public IndexLocalReader(String feature, IndexDataType indexDataType, IndexType indexType, Map<?, ?> featureIndex) {
            this.feature = feature;
            this.dataType = indexDataType.getName();
            this.indexType = indexType;
            this.indexDataType = indexDataType;
            this.featureIndex = featureIndex;
        }
    }

}
