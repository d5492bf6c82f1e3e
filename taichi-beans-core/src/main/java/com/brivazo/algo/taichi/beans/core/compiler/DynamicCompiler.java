/*
 * Compiles Java sources held in memory. addSource collects them by class name in insertion order.
 * buildByteCodes hands all of them to the system compiler in one task, with a classpath taken from
 * the given loader's chain plus java.class.path. MemoryFileManager catches every class file javac
 * writes in a ByteCodeObject instead of on disk, and the bytes are then copied out by class name.
 * It needs a JDK: on a runtime without javac it throws IllegalStateException.
 */
package com.brivazo.algo.taichi.beans.core.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles java sources held in memory with the JDK's compiler and returns the byte codes in
 * memory. The sources are compiled against the classpath the given class loader sees.
 */
public class DynamicCompiler {

    /**
     * The loader whose chain of URLClassLoaders supplies the classpath entries.
     */
    private final ClassLoader classLoader;

    /**
     * className -> source
     */
    private final Map<String, JavaFileObject> sources = new LinkedHashMap<>();

    public DynamicCompiler(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * @param className binary name of the class the source declares, e.g. "a.b.Foo"
     * @param source    java source text
     */
    public void addSource(String className, String source) {
        // Adding the same className again replaces its source. The LinkedHashMap keeps the
        // position of the first insertion.
        sources.put(className, new SourceObject(className, source));
    }

    /**
     * Compiles every added source together.
     *
     * @return binary class name -> class bytes, nested classes included
     * @throws DynamicCompilerException with the compiler's messages when a source does not compile
     */
    public Map<String, byte[]> buildByteCodes() {
        // Returns null when the runtime has no compiler.
        JavaCompiler javaCompiler = ToolProvider.getSystemJavaCompiler();
        if (javaCompiler == null) {
            throw new IllegalStateException("找不到java编译器，请使用JDK运行！");
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // UTF-8 applies to files the standard manager reads; the in-memory sources are already
        // strings.
        StandardJavaFileManager standardFileManager = javaCompiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8);
        // Reads of classpath classes go on to the standard manager, while output is redirected
        // into memory.
        MemoryFileManager fileManager = new MemoryFileManager(standardFileManager);

        List<String> options = Arrays.asList("-classpath", buildClassPath());
        // No writer is given, so extra compiler output goes to System.err. All sources compile
        // together, so they can refer to one another.
        Boolean success = javaCompiler.getTask(null, fileManager, diagnostics, options, null, sources.values()).call();
        // call returns a Boolean, and null is treated as a failure.
        if (success == null || !success) {
            StringBuilder msg = new StringBuilder("编译失败：");
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                // Warnings are dropped. Each error becomes "name:line message", where the name is
                // the path of the source URI, e.g. "/com/taichi/script/other/Counter.java:3 …".
                if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                    msg.append('\n')
                            .append(diagnostic.getSource() == null ? "" : diagnostic.getSource().getName())
                            .append(':').append(diagnostic.getLineNumber())
                            .append(' ').append(diagnostic.getMessage(null));
                }
            }
            throw new DynamicCompilerException(msg.toString());
        }

        // Keys are the binary names javac asks for, so a nested class arrives as e.g.
        // "a.b.Foo$Inner".
        Map<String, byte[]> byteCodes = new HashMap<>();
        for (Map.Entry<String, ByteCodeObject> entry : fileManager.getByteCodes().entrySet()) {
            byteCodes.put(entry.getKey(), entry.getValue().getBytes());
        }
        return byteCodes;
    }

    /**
     * The entries of every URLClassLoader from the given loader up to the root, then
     * java.class.path, which holds the application classpath of the system class loader.
     */
    private String buildClassPath() {
        // The LinkedHashSet keeps the nearest loader's entries first and drops repeated ones.
        Set<String> paths = new LinkedHashSet<>();
        for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    // Only file URLs can go on the javac classpath; other protocols are skipped.
                    if ("file".equals(url.getProtocol())) {
                        try {
                            // Going through the URI decodes escapes such as %20. If that fails,
                            // the raw path is used.
                            paths.add(Paths.get(url.toURI()).toString());
                        } catch (Exception e) {
                            paths.add(url.getPath());
                        }
                    }
                }
            }
        }
        String javaClassPath = System.getProperty("java.class.path");
        if (javaClassPath != null && !javaClassPath.isEmpty()) {
            // Appended after the loader entries; entries already present are not added again.
            paths.addAll(Arrays.asList(javaClassPath.split(File.pathSeparator)));
        }
        return String.join(File.pathSeparator, paths);
    }

    private static class SourceObject extends SimpleJavaFileObject {
        private final String source;

        SourceObject(String className, String source) {
            super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
            this.source = source;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return source;
        }
    }

    private static class ByteCodeObject extends SimpleJavaFileObject {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        ByteCodeObject(String className) {
            super(URI.create("bytes:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
        }

        @Override
        public OutputStream openOutputStream() {
            // Returns the same buffer each time, so every write adds to the class's bytes.
            return out;
        }

        byte[] getBytes() {
            return out.toByteArray();
        }
    }

    private static class MemoryFileManager extends ForwardingJavaFileManager<JavaFileManager> {
        private final Map<String, ByteCodeObject> byteCodes = new HashMap<>();

        MemoryFileManager(JavaFileManager fileManager) {
            super(fileManager);
        }

        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
            // Every output request, whatever its location or kind, gets a new in-memory object. A
            // second request for the same name replaces the first.
            ByteCodeObject byteCode = new ByteCodeObject(className);
            byteCodes.put(className, byteCode);
            return byteCode;
        }

        Map<String, ByteCodeObject> getByteCodes() {
            return byteCodes;
        }
    }
}
