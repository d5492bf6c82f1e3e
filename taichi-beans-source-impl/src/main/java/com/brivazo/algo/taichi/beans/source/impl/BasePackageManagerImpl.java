/*
 * Keeps a storage directory of built source packages and builds new ones into it. The plugin-init
 * hook reads the root path, qualifier prefixes and annotation name from the config provider, sets
 * the root directory, and creates the SourcePacker. Each build method picks an ISourceProvider
 * from the package type and passes it to that packer, which writes one subfolder per bean under
 * the root. listAllPackageInfo reads those subfolders back into PackageInfo objects. The init hook
 * must have run before any build call, since the packer is only created there.
 */
package com.brivazo.algo.taichi.beans.source.impl;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.beans.source.api.IPackageManager;
import com.brivazo.algo.taichi.beans.source.api.PackageException;
import com.brivazo.algo.taichi.beans.source.api.PackageInfo;
import com.brivazo.algo.taichi.beans.source.api.PackageManagerConfigProvider;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.beans.source.impl.build.SourcePacker;
import com.brivazo.algo.taichi.beans.source.impl.exception.SourceAccessException;
import com.brivazo.algo.taichi.beans.source.impl.provider.GitSourceProvider;
import com.brivazo.algo.taichi.beans.source.impl.provider.LocalFileSourceProvider;
import com.brivazo.algo.taichi.beans.source.impl.provider.LocalShareSourceProvider;
import com.brivazo.algo.taichi.git.remote.api.GitRemoteProvider;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInit;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasePackageManagerImpl implements IPackageManager {

    private static final Logger log = LoggerFactory.getLogger(BasePackageManagerImpl.class);

    /**
     * Supplies the root path, dependency qualifier prefixes, outer-dependency annotation name and
     * the git location format.
     */
    @TaiChiPluginInject
    private PackageManagerConfigProvider configProvider;
    /**
     * Used only by the GIT_SOURCE branch, through GitSourceProvider.
     */
    @TaiChiPluginInject
    private GitRemoteProvider gitRemoteProvider;
    /**
     * Directory that holds every package folder; only setStorageLocation assigns it.
     */
    private File rootPath;
    /**
     * Null until init runs; holds the qualifiers and annotation name used by every build.
     */
    private SourcePacker sourcePacker;

    /**
     * The storage location is set before the packer is created, so a bad path fails fast with
     * IllegalArgumentException and no packer is built.
     */
    @TaiChiPluginInit
    private void init() {

        String rootPath = configProvider.getRootPath();
        if (!setStorageLocation(rootPath)) {
            throw new IllegalArgumentException("提供的路径：" + rootPath + " 不存在或无法创建。");
        }

        String[] dependencyQualifier = configProvider.getDependencyQualifier();
        String outerDepAnnotation = configProvider.getOuterDepAnnotation();
        sourcePacker = new SourcePacker(dependencyQualifier, outerDepAnnotation);

    }

    /**
     * Returns false for a null or empty path, for an existing regular file, or when mkdirs fails;
     * an existing directory is accepted as is. On false, the old rootPath is kept. For example, a
     * missing "/data/pkgs" is created with any missing parents and the call returns true.
     */
    @Override
    public boolean setStorageLocation(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        File file = new File(path);

        if (file.isFile()) { // 是文件而非文件夹
            return false;
        }

        if (!file.exists()) {
            if (!file.mkdirs()) {
                return false;
            }
        }

        this.rootPath = file;
        return true;
    }

    @Override
    public SourcePackage buildPackageWithContent(PackageInfo packageInfo, Map<String, String> content) throws PackageException {
        // The caller's type is overwritten, so the stored SOURCE_INFO always records
        // CONTENT_SOURCE for these packages.
        packageInfo.setType(PackageInfo.Type.CONTENT_SOURCE);

        // The map keys must be the bean name and the fully qualified import name of each
        // dependency, because the packer looks sources up by those names. A missing key raises
        // SourceAccessException.
        return sourcePacker.packing(rootPath.getAbsolutePath(), packageInfo, name -> {
            String source = content.get(name);
            if (source == null) {
                throw new SourceAccessException("找不到source:" + name);
            }
            return source;
        });
    }

    @Override
    public SourcePackage buildPackage(PackageInfo packageInfo) throws PackageException {
        switch (packageInfo.getType()) {

            case GIT_SOURCE:
                // The location is rewritten before GitSourceProvider gets packageInfo, so the
                // provider sees the formatted value; for example, the format "repo/%s" with
                // version "1.2" gives "repo/1.2".
                packageInfo.setLocation(String.format(configProvider.getGitLocationFormat(), packageInfo.getVersion()));
                return sourcePacker.packing(rootPath.getAbsolutePath(), packageInfo, new GitSourceProvider(packageInfo, gitRemoteProvider));

            case LOCAL_SHARE_SOURCE:
                return sourcePacker.packing(rootPath.getAbsolutePath(), packageInfo, new LocalShareSourceProvider());

            case LOCAL_FILE_SOURCE:
                return sourcePacker.packing(rootPath.getAbsolutePath(), packageInfo, new LocalFileSourceProvider(packageInfo));

            // Content packages need a source map, which this signature cannot take.
            case CONTENT_SOURCE:
                throw new PackageException("请使用 buildPackageWithContent() 方法。");

            default:
                throw new PackageException("未知的package类型。");

        }

    }

    @Override
    public Map<String, PackageInfo> listAllPackageInfo() {
        // Keys are package folder names, which the packer derives from bean names.
        Map<String, PackageInfo> ret = new HashMap<>();

        File packagePath = new File(rootPath.getAbsolutePath());
        if (!packagePath.exists()) {
            return ret;
        }

        File[] files = packagePath.listFiles();

        for (File f : files) { // PackageKey
            String name = f.getName();

            // SOURCE_INFO is the file SourcePacker.output writes last; entries without it,
            // including plain files, are skipped.
            File info = new File(f.getAbsolutePath() + File.separator + "SOURCE_INFO");
            File compileFlag = new File(f.getAbsolutePath() + File.separator + "COMPILE_SUCCESS");

            if (!info.exists()) {
                continue;
            }

            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try (FileInputStream inputStream = new FileInputStream(info)) {
                    IOUtils.copy(inputStream, outputStream);
                }

                // The file is read as UTF-8 and parsed with fastjson into a PackageInfo.
                PackageInfo packageInfo = JSONObject.parseObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8), PackageInfo.class);

                // The marker file can only set the flag to true; without it, the parsed value is
                // kept.
                if (compileFlag.exists()) {
                    packageInfo.setBuildSuccess(true);
                }

                ret.put(name, packageInfo);
            } catch (Exception e) {
                log.error("load package info failed, {}", e.getMessage());
                e.printStackTrace();
            }

        }

        return ret;
    }
}
