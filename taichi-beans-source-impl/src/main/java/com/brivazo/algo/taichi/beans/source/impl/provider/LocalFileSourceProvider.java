/*
 * Reads Java source files from a local directory tree. The package location is the root directory,
 * and a dotted class name becomes a relative .java path under it. The file is read whole and
 * decoded as UTF-8, with a missing directory, a missing file or a read error reported as
 * SourceAccessException.
 */
package com.brivazo.algo.taichi.beans.source.impl.provider;

import com.brivazo.algo.taichi.beans.source.api.PackageInfo;
import com.brivazo.algo.taichi.beans.source.impl.ISourceProvider;
import com.brivazo.algo.taichi.beans.source.impl.exception.SourceAccessException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LocalFileSourceProvider implements ISourceProvider {

    private PackageInfo packageInfo;
    private File fileRootPath;

    public LocalFileSourceProvider(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        this.fileRootPath = new File(packageInfo.getLocation());
    }

    @Override
    public String getSource(String sourceName) throws SourceAccessException {
        // The root is checked on every call, not in the constructor, so a directory created after
        // construction is still found.
        if (!fileRootPath.isDirectory() || !fileRootPath.exists()) {
            throw new SourceAccessException("位置不存在！" + fileRootPath.getAbsolutePath());
        }
        File sourceFile = new File(fileRootPath, transSourceName(sourceName));
        return readContent(sourceFile);
    }

    private String transSourceName(String clazzName) {
        // replaceAll takes a regex, hence the escaped dot; "a.b.Foo" becomes "a/b/Foo.java".
        return clazzName.replaceAll("\\.", "/") + ".java";
    }

    private String readContent(File file) throws SourceAccessException {
        if (!file.isFile() || !file.exists()) {
            throw new SourceAccessException("文件：" + file.getAbsoluteFile() + " 不存在！");
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new SourceAccessException("从文件：" + file.getAbsoluteFile() + "读取源码内容异常！", exception);
        }
    }
}
