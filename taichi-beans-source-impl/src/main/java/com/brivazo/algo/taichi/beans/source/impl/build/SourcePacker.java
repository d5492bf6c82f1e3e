/*
 * Builds a package folder for one bean. packing creates a BizPackage, fetches the main source and
 * its dependencies through the provider, checks the parsed class name against the bean name, and
 * then writes the files. The layout is outPath/beanName holding src (main and inner dependencies),
 * dep (outer dependencies), an empty classes folder, and SOURCE_INFO. An existing folder is
 * emptied first, so building the same bean again replaces its contents.
 */
package com.brivazo.algo.taichi.beans.source.impl.build;

import com.brivazo.algo.taichi.beans.source.api.PackageException;
import com.brivazo.algo.taichi.beans.source.api.PackageInfo;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.beans.source.impl.ISourceProvider;
import com.brivazo.algo.taichi.beans.source.impl.exception.InvalidSourceException;
import com.brivazo.algo.taichi.beans.source.impl.exception.SourceAccessException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourcePacker {

    private static final Logger log = LoggerFactory.getLogger(SourcePacker.class);

    /**
     * Import-name prefixes that mark an import as a script dependency.
     */
    private String[] depQualifier;
    /**
     * Annotation name that marks a dependency as outer.
     */
    private String outerDepAnnotation;

    public SourcePacker(String[] depQualifier, String outerDepAnnotation) {
        this.depQualifier = depQualifier;
        this.outerDepAnnotation = outerDepAnnotation;
    }

    /**
     * Files are written only after every source has been fetched and parsed, so a fetch or parse
     * failure leaves any earlier folder untouched.
     */
    public SourcePackage packing(String outPath, PackageInfo packageInfo, ISourceProvider sourceProvider) throws PackageException {

        BizPackage bizPackage = create(outPath, packageInfo);
        resolveSource(bizPackage, sourceProvider);
        String packPath = output(bizPackage);

        return new SourcePackage(packageInfo.getAliasName(), packageInfo.getBeanName(), packPath);

    }

    private BizPackage create(String outPath, PackageInfo packageInfo) {

        BizPackage bizPackage = new BizPackage();

        bizPackage.setRootPath(new File(outPath));
        bizPackage.setMainBeanName(packageInfo.getBeanName());
        bizPackage.setPackageName(buildPackageName(packageInfo));
        bizPackage.setPackageInfo(packageInfo);

        return bizPackage;
    }

    /**
     * 创建package以beanName命名
     */
    private String buildPackageName(PackageInfo packageInfo) {
        // With a bean name such as "a.b.C", the folder is literally named "a.b.C"; the dots do not
        // become nested directories.
        return packageInfo.getBeanName();
    }

    private void resolveSource(BizPackage bizPackage, ISourceProvider sourceProvider) throws InvalidSourceException, SourceAccessException {
        Map<String, String> srcContent = new HashMap<>();
        Map<String, String> depContent = new HashMap<>();
        bizPackage.setSrcContent(srcContent);
        bizPackage.setDepContent(depContent);

        // 获取并存储main源代码
        String mainSource = sourceProvider.getSource(bizPackage.getMainBeanName());
        // The main source is stored before parsing, under the same bean name used for the lookup.
        srcContent.put(bizPackage.getMainBeanName(), mainSource);

        // 提取依赖项
        JavaSourceParser.ParserResult parserResult = JavaSourceParser.parse(mainSource, depQualifier, outerDepAnnotation);
        // The bean name must equal the first class's fully qualified name; for example, bean
        // "a.b.C" needs "package a.b;" with C declared first.
        if (!bizPackage.getMainBeanName().equals(parserResult.getClazzName())) {
            throw new InvalidSourceException("bean的名称与实际不一致！expect:" + bizPackage.getMainBeanName() + " actual:" + parserResult.getClazzName());
        }

        // 获取并存储内部依赖源代码
        List<String> depInnerClass = parserResult.getDepInnerClass();
        // Only the main source is parsed, so dependencies are fetched just one level deep; their
        // own imports are not followed.
        for (String srcSourceName : depInnerClass) {
            srcContent.put(srcSourceName, sourceProvider.getSource(srcSourceName));
        }

        // 获取并存储外部依赖源代码
        List<String> depOuterClass = parserResult.getDepOuterClass();
        for (String depSourceName : depOuterClass) {
            depContent.put(depSourceName, sourceProvider.getSource(depSourceName));
        }
    }

    private String output(BizPackage pack) throws PackageException {

        try {
            log.info("BizPackage info rootPath: {}, packageName: {}", pack.getRootPath(), pack.getPackageName());
            File packRoot = new File(pack.getRootPath(), pack.getPackageName());
            // deleteDir empties the folder but keeps it, so the mkdir below does nothing in that
            // case.
            if (packRoot.exists()) {
                deleteDir(packRoot);
            }
            packRoot.mkdir();
            // File resolves the leading slash under packRoot, giving packRoot/src.
            File srcRoot = new File(packRoot, "/src");
            srcRoot.mkdir();
            File depRoot = new File(packRoot, "/dep");
            depRoot.mkdir();
            File classesRoot = new File(packRoot, "/classes");
            // Created empty here; nothing in this class writes to it.
            classesRoot.mkdir();

            PackageInfo packageInfo = pack.getPackageInfo();
            // Stamped before toString runs, so SOURCE_INFO includes the build time; this also
            // changes the caller's PackageInfo object.
            packageInfo.setBuildTime(System.currentTimeMillis());
            String textInfo = packageInfo.toString();

            // 处理内部依赖项
            Set<String> keys = pack.getSrcContent().keySet();
            for (String fileName : keys) {
                String fileContent = pack.getSrcContent().get(fileName);

                // Files are flat and named by full class name, such as "a.b.Foo.java".
                writeFile(fileContent, srcRoot.getAbsolutePath() + File.separator + fileName + ".java");
            }

            // 处理外部依赖项目
            keys = pack.getDepContent().keySet();
            for (String fileName : keys) {
                String fileContent = pack.getDepContent().get(fileName);

                writeFile(fileContent, depRoot.getAbsolutePath() + File.separator + fileName + ".java");
            }

            // 保存包信息
            writeFile(textInfo, packRoot.getAbsolutePath() + File.separator + "SOURCE_INFO");

            return packRoot.getAbsolutePath();
        } catch (IOException e) {
            // IOExceptions, including a missing target directory when a mkdir failed, are wrapped
            // in PackageException.
            throw new PackageException("biz包输出时发生异常！", e);
        }

    }

    /**
     * Subdirectories are emptied first so that their delete calls can succeed; the directory
     * passed in is kept.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file);
            }
            file.delete();
        }
    }

    private boolean writeFile(String content, String path) throws IOException {

        File file = new File(path);
        // Opened with append set to false, so an existing file is overwritten; the content is
        // written as UTF-8.
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        return true;
    }

}
