/*
 * Keeps a process-wide registry of TensorFlow models keyed by directory name. The registry is
 * filled once from the configured "models.basedir" when the class is first initialized. The
 * expected layout is basedir/<modelName>/<version>/, and for each model directory only the
 * top-sorted version is loaded through TfModel. A model whose load throws is logged and left out,
 * so lookups for it return null. Instances share the static map, so any instance sees every loaded
 * model.
 */
package com.brivazo.algo.taichi.sdk.component.model;

import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.sdk.config.IConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model Manager
 **/
public class ModelManager {

    private static final Logger log = LoggerFactory.getLogger(ModelManager.class);

    // model container
    private static Map<String, TfModel> modelMap = new ConcurrentHashMap<>();

    static {
        IConfiguration systemConfig = ConfigManager.getSystemConfiguration();
        String modelsBaseDir = systemConfig.getString("models.basedir");
        loadLocalModels(modelsBaseDir);
    }


    /**
     * 从本地目录加载模型
     */
    public static void loadLocalModels(final String modelsBaseDir) {

        final File file = new File(modelsBaseDir);
        // A missing base directory only logs, which leaves the registry empty instead of failing
        // class initialization.
        if (!file.exists()) {
            log.error("models path: ({}) is not exist", modelsBaseDir);
            return;
        }

        File[] subFiles = file.listFiles();
        if (null == subFiles || 0 == subFiles.length) {
            log.error("models path: ({}) sub path is empty", modelsBaseDir);
            return;
        }

        for (File subFile : subFiles) {
            // Every entry is treated as a model directory; for a plain file list() returns null,
            // so it is skipped with an error log.
            loadLocalModel(subFile);
        }

    }

    /**
     * 加载 某个类型的模型
     */
    public static void loadLocalModel(final File singleModelPath) {
        String[] modelVersions = singleModelPath.list();
        if (null == modelVersions || 0 == modelVersions.length) {
            log.error("model path: ({}) is empty", singleModelPath);
            return;
        }
        // 按版本号排序, 选择最新版
        Arrays.sort(modelVersions, Collections.reverseOrder(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder())));
        // Shorter names sort as smaller, so version numbers sort by value: of "9" and "10", "10"
        // sorts first and is loaded.
        String targetModelPath = singleModelPath + File.separator + modelVersions[0];

        // The version chosen is the greatest under length-then-text order; names of equal length
        // compare as text, so of "07" and "12" the path ends in "12".
        log.info("try load model ({})", targetModelPath);
        try {
            final String modelName = singleModelPath.getName();
            TfModel tfModel = new TfModel();
            tfModel.load(targetModelPath);
            // A later successful load under the same name replaces the earlier model; a failed one
            // leaves any earlier entry in place.
            modelMap.put(modelName, tfModel);
            log.info("load model ({}) success", targetModelPath);
        } catch (Exception e) {
            log.error("load model ({}) failed, ", targetModelPath, e);
        }
    }


    /**
     * 获取tf模型
     */
    public TfModel getTFModel(String name) {
        // A missing name is only logged and still falls through to get, so the caller receives
        // null.
        if (!modelMap.containsKey(name)) {
            log.error("can't find model({})", name);
        }
        return modelMap.get(name);
    }

    public List<String> listModels() {
        // Returns a copy, so later loads do not change a list already handed out.
        return new ArrayList<>(modelMap.keySet());
    }

}
