/*
 * Compiles a source package's .java files in memory and writes one .class file per source file
 * into the package's classes directory, then creates a flag file marking the compile as done.
 * compileSource checks the package's skip flag, builds a compiler on the system class loader, and
 * turns any failure into BeanCompileException. Compiler errors get their own message.
 * compileToFile gives the compiler both the source and the dependence directory, but writes
 * classes only for files found in the source directory.
 */
package com.brivazo.algo.taichi.beans.core.repository;

import com.brivazo.algo.taichi.beans.core.compiler.DynamicCompiler;
import com.brivazo.algo.taichi.beans.core.compiler.DynamicCompilerException;
import com.brivazo.algo.taichi.beans.core.exception.BeanCompileException;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceRepository {
    private static final Logger log = LoggerFactory.getLogger(SourceRepository.class);

    /**
     * 编译源码文件
     */
    public static boolean compileSource(SourcePackage sourcePackage) throws BeanCompileException {
        // Lets an already compiled package skip the work, and still reports success.
        if (sourcePackage.isSkipCompile()) {
            log.info("has compiled, skip it");
            return true;
        }

        DynamicCompiler compiler = new DynamicCompiler(ClassLoader.getSystemClassLoader());
        try {
            return compileToFile(sourcePackage, compiler);
        } catch (Exception e) {
            // I/O failures and missing bytecode reach here as RuntimeException from compileToFile;
            // they share the second message and the same exception type.
            if (e instanceof DynamicCompilerException) {
                throw new BeanCompileException("编译失败！请检查代码。编译源信息：" + sourcePackage.toString(), e);
            }
            throw new BeanCompileException("编译时发生异常数据存取异常！编译源信息：" + sourcePackage.toString(), e);
        }
    }

    private static boolean compileToFile(SourcePackage source, DynamicCompiler compiler) {
        String srcPath = source.getSourcePath();
        String depPath = source.getDependencePath();
        String clazzPath = source.getClassesPath();

        // 添加源码到编译期
        File srcFilePath = new File(srcPath);
        addAllJavaSource(srcFilePath, compiler);

        // 添加外部依赖到编译期
        File depFilePath = new File(depPath);
        // Dependence sources are compiled together with the package so its sources can refer to
        // them, but no class file is written for them below.
        addAllJavaSource(depFilePath, compiler);

        // 编译得到字节码map
        Map<String, byte[]> clazzMap = compiler.buildByteCodes();

        // 根据源码生成class文件
        String[] srcNames = srcFilePath.list((dir, name) -> name.endsWith(".java"));

        // 没有源码文件
        if (srcNames == null || srcNames.length == 0) {
            // With no sources there is nothing to write, so the flag file is not created either.
            return true;
        }

        for (String srcName : srcNames) {
            // For example Foo.java gives Foo, which must be a key in the compiler's bytecode map;
            // bytecode under any other key is not written.
            String binaryName = srcName.substring(0, srcName.lastIndexOf(".java"));
            byte[] clazzBytes = clazzMap.get(binaryName);
            if (clazzBytes == null) {
                throw new RuntimeException("文件编译后字节码未找到：" + binaryName + ".java");
            }
            File clazzFilePath = new File(clazzPath);
            if (!clazzFilePath.exists()) {
                // The classes directory is created on the first write, with any missing parents.
                clazzFilePath.mkdirs();
            }

            String clazzName = clazzPath + File.separator + binaryName + ".class";
            try (FileOutputStream out = new FileOutputStream(clazzName)) {
                out.write(clazzBytes);
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException("class文件写出失败！文件：" + clazzName, e);
            }
        }

        try {
            // Created only after every class file is written, so its presence means the whole
            // package was written out; an existing file is left as it is.
            new File(source.getCompileFlagFile()).createNewFile();
        } catch (Exception e) {
            throw new RuntimeException("COMPILE_SUCCESS 文件写出失败", e);
        }
        return true;
    }

    private static void addAllJavaSource(File path, DynamicCompiler compiler) {
        // Only files directly in the directory are read; a missing directory gives null, and
        // nothing is added.
        File[] srcFiles = path.listFiles((dir, fileName) -> fileName.endsWith(".java"));
        if (srcFiles != null && srcFiles.length != 0) {
            for (File srcFile : srcFiles) {
                String name = srcFile.getName();
                byte[] bytes = new byte[(int) srcFile.length()];
                try (FileInputStream in = new FileInputStream(srcFile)) {
                    in.read(bytes);
                } catch (IOException e) {
                    throw new RuntimeException("java源文件读取异常！文件：" + srcFile.getAbsolutePath(), e);
                }
                // Read as UTF-8 and registered under the file name without .java, the same key
                // compileToFile looks up afterwards.
                compiler.addSource(name.substring(0, name.lastIndexOf(".java")), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
