/*
 * Holds one package while it is built: output root, folder name, main bean, source maps keyed by
 * class name, and its PackageInfo.
 */
package com.brivazo.algo.taichi.beans.source.impl.build;

import com.brivazo.algo.taichi.beans.source.api.PackageInfo;

import java.io.File;
import java.util.Map;

import lombok.Data;

/**
 * @desc 代表一个bean工程
 */
@Data
public class BizPackage {

    private File rootPath; // 根目录
    private String packageName; // 包名

    private String mainBeanName;

    private Map<String, String> depContent;
    private Map<String, String> srcContent;
    private PackageInfo packageInfo;

}
