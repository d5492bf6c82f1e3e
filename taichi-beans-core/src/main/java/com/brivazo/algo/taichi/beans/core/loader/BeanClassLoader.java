/*
 * Defines bean classes from a directory of .class files, with one loader per main bean name, and
 * passes lookups between loaders. The constructor scans the directory once into a name-to-path
 * map, then registers itself in a static registry keyed by main bean name. loadClass defines
 * classes from that map and hands a name matching another registered main bean to that bean's
 * loader. Any other name falls back to the system class loader. A weak reference to each loader
 * built lets callers count the loaders not yet collected.
 */
package com.brivazo.algo.taichi.beans.core.loader;

import com.brivazo.algo.taichi.beans.source.api.SourcePackage;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanClassLoader extends ClassLoader {
    private static final Logger log = LoggerFactory.getLogger(BeanClassLoader.class);
    /**
     * Guarded by the class lock; getInstanceNumber and getRefs prune entries whose loader has been
     * collected.
     */
    private static final List<WeakReference<BeanClassLoader>> refs = new ArrayList<>();
    /**
     * Keyed by main bean name; a later loader built with the same name replaces the earlier entry.
     */
    private static final Map<String, BeanClassLoader> allLoaders = new ConcurrentHashMap<>();

    private String mainBeanName;
    private String beanPath;
    private long time;

    /**
     * Keys are file names without .class, so Foo.class maps to Foo; only a requested name equal to
     * such a key is defined here.
     */
    private Map<String, String> classFileMap;

    public BeanClassLoader(String mainBeanName, String beanPath) {
        super(getSystemClassLoader());
        this.beanPath = beanPath;
        this.time = System.currentTimeMillis();
        this.mainBeanName = mainBeanName;

        // Must come before the registry put: once registered, other loaders may delegate here, and
        // loadClass reads classFileMap.
        scanCanLoadClass();

        allLoaders.put(mainBeanName, this);
        synchronized (BeanClassLoader.class) {
            refs.add(new WeakReference<>(this));
        }
    }

    private void scanCanLoadClass() {
        File file = new File(beanPath);
        File[] files = file.listFiles((dir, name) -> name.endsWith(".class"));
        // listFiles gives null when beanPath is not a readable directory; the map is then empty
        // and every name goes to the other branches.
        if (files == null || files.length == 0) {
            classFileMap = new HashMap<>(0);
        } else {
            classFileMap = new HashMap<>(files.length);
            for (File clazz : files) {
                classFileMap.put(clazz.getName().substring(0, clazz.getName().lastIndexOf(".class")), clazz.getAbsolutePath());
            }
        }
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        if (classFileMap.containsKey(name)) {
            // Reuses a class this loader already defined, since defining the same name twice
            // fails.
            Class<?> loadedClass = findLoadedClass(name);
            if (loadedClass != null) {
                return loadedClass;
            } else {
                File clazz = new File(classFileMap.get(name));
                try (FileInputStream in = new FileInputStream(clazz)) {
                    // Sized from the file length; defineClass uses only the size bytes the single
                    // read returned.
                    byte[] bytes = new byte[(int) clazz.length()];
                    int size = in.read(bytes);

                    log.info("beanClassLoader[{}] load class: {}", mainBeanName, name);
                    // A null name lets defineClass take the class name from the bytecode itself.
                    return defineClass(null, bytes, 0, size);
                } catch (Exception e) {
                    throw new ClassNotFoundException(String.format("beanClassLoader[%s] load class:[%s] error!", mainBeanName, name), e);
                }
            }
        } else if (name.equals(mainBeanName)) {
            // The main bean's own name maps to this loader in allLoaders, so falling through would
            // call this method on itself again without end.
            throw new ClassNotFoundException(String.format("beanClassLoader[%s] load self error!", mainBeanName));
        } else {
            // A name equal to another loader's main bean is loaded by that loader, so one bean's
            // classes can use another bean's main class.
            BeanClassLoader otherLoader = allLoaders.get(name);
            if (otherLoader != null) {
                Class<?> clazz = otherLoader.loadClass(name);
                if (clazz != null) {
                    return clazz;
                }
            }
            // Tries the system class loader first, then findClass below.
            return super.loadClass(name);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Reached only after the parent loader also fails to find the name.
        throw new ClassNotFoundException("BeanClassLoader 加载异常，目录中找不到类文件：" + name + " 目录：" + beanPath);
    }

    @Override
    public String toString() {
        return "BeanClassLoader{" +
                "mainBeanName='" + mainBeanName + '\'' +
                ", beanPath='" + beanPath + '\'' +
                ", time=" + time +
                '}';
    }

    /**
     * A new loader registers itself in its constructor, so a later call with the same main class
     * name gets that same instance back.
     */
    public static BeanClassLoader getBeanClassLoader(SourcePackage sourcePackage) {
        BeanClassLoader loader = allLoaders.get(sourcePackage.getMainClassName());
        if (loader != null) {
            return loader;
        }

        return new BeanClassLoader(sourcePackage.getMainClassName(), sourcePackage.getClassesPath());
    }

    /**
     * Counts the loaders that have not yet been garbage collected.
     */
    public static int getInstanceNumber() {
        synchronized (BeanClassLoader.class) {
            refs.removeIf(reference -> reference.get() == null);
        }
        return refs.size();
    }

    /**
     * Returns the shared static list itself, so later constructors and any change by the caller
     * show through it.
     */
    public static List<WeakReference<BeanClassLoader>> getRefs() {
        synchronized (BeanClassLoader.class) {
            refs.removeIf(reference -> reference.get() == null);
        }
        return refs;
    }
}
