/*
 * Builds a process-wide plugin registry from config files under META-INF/taichi/, where each file
 * is named after an interface's canonical name and each line maps one or more comma-separated
 * plugin names, or no name, to an implementation class. The constructor reads every such file from
 * directories and jars on the plugin class loader into spiConfig. getPlugin then resolves a name
 * to a class and builds it through its public no-arg constructor. It fills the instance's
 * @TaiChiPluginInject fields with other plugins, recursing as needed, and runs its
 * @TaiChiPluginInit method. Singletons are cached per implementation class, and all creation is
 * serialized on the factory's monitor.
 */
package com.brivazo.algo.taichi.plugins.impl;

import com.brivazo.algo.taichi.plugins.api.IPluginFactory;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInit;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInject;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;
import com.brivazo.algo.taichi.reflection.ReflectionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalSpiPluginFactory implements IPluginFactory {
    private static final Logger log = LoggerFactory.getLogger(LocalSpiPluginFactory.class);
    private static final String LOCAL_SPI_DIRECTORY = "META-INF/taichi/";

    /**
     * The holder class delays construction, and with it the whole config scan, until getInstance
     * is first called; class initialization makes that construction happen exactly once.
     */
    private static class SingletonHolder {
        private static final IPluginFactory INSTANCE = new LocalSpiPluginFactory();
    }

    static IPluginFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Splits the name part of a line on runs of commas with any surrounding whitespace, e.g. "a,
     * b,,c" gives a, b and c.
     */
    private static final Pattern NAME_SEPARATOR = Pattern.compile("\\s*[,]+\\s*");
    /**
     * Key for a line that has no name; getPluginClassName falls back to it when no name is given
     * and the interface has several implementations.
     */
    private static final String DEFAULT_PLUGIN_NAME = "_default_plugin_";

    // spiInterface -> (pluginName -> pluginImplClass)
    private final Map<String, Map<String, String>> spiConfig;

    // pluginImplClass -> Class
    private final Map<String, Class<?>> spiImpl;

    // pluginImplClass -> Instance
    private final Map<String, Object> spiInstance;

    /**
     * Keyed by interface canonical name; an entry exists only while createPluginInstance is
     * injecting and initializing that instance.
     */
    private final Map<String, Object> ioCIntermediateInstance;

    /**
     * Scans all config once, up front; the two cache maps start empty, sized by the number of
     * configured interfaces, and fill lazily in createPluginInstance.
     */
    private LocalSpiPluginFactory() {
        spiConfig = loadSpiConfig();
        spiImpl = new ConcurrentHashMap<>(spiConfig.size());
        spiInstance = new ConcurrentHashMap<>(spiConfig.size());
        ioCIntermediateInstance = new ConcurrentHashMap<>();
    }

    @Override
    public <T> T getPlugin(Class<T> type) {
        return getPlugin(type, null);
    }

    @Override
    public <T> T getNonSingletonPlugin(Class<T> type) {
        return getPlugin(type, null, false);
    }

    @Override
    public <T> T getPlugin(Class<T> type, String name) {
        return getPlugin(type, name, true);
    }

    /**
     * Returns null when the interface has no config or the given name is unknown. With singleton
     * false, every call builds a fresh, uncached instance, though the plugins injected into it
     * still come from the singleton path.
     */
    @SuppressWarnings("unchecked")
    public <T> T getPlugin(Class<T> type, String name, boolean singleton) {
        if (type == null) {
            return null;
        }
        String pluginClassName = getPluginClassName(type, name);
        if (pluginClassName == null) {
            return null;
        }

        if (!singleton) {
            return (T) createPluginInstance(type.getCanonicalName(), pluginClassName, false);
        }

        // Unlocked fast path. createPluginInstance checks the cache again under the lock before it
        // builds anything, and caches what it builds before it lets the lock go.
        Object instance = spiInstance.get(pluginClassName);
        if (instance == null) {
            instance = createPluginInstance(type.getCanonicalName(), pluginClassName, true);
        }
        return (T) instance;
    }
    /**
     * With no name, a single configured entry is used whatever its name, and with several the
     * default entry is required. E.g. {fast->A} returns A, {fast->A, slow->B} throws, and
     * {fast->A, _default_plugin_->B} returns B.
     */
    private String getPluginClassName(Class<?> type, String name) {
        String interfaceClassName = type.getCanonicalName();
        Map<String, String> nameToClass = spiConfig.get(interfaceClassName);
        if (nameToClass == null) {
            return null;
        }

        String pluginClassName = null;
        if (name == null || name.isEmpty()) {
            if (nameToClass.size() == 1) {
                pluginClassName = nameToClass.values().iterator().next();
            } else {
                pluginClassName = nameToClass.get(DEFAULT_PLUGIN_NAME);
                if (pluginClassName == null) {
                    throw new RuntimeException(String.format("plugin [%s] has multi impl in classpath, must give the name!", interfaceClassName));
                }
            }
        } else {
            pluginClassName = nameToClass.get(name);
        }

        return pluginClassName;
    }

    /**
     * Synchronized, so one thread builds at a time; the monitor is reentrant, which lets
     * injectPlugin call back into getPlugin on the same thread. A failure in inject or init leaves
     * nothing in the singleton cache, and the intermediate entry is removed in finally.
     */
    private synchronized Object createPluginInstance(String interfaceClassName, String pluginClassName, boolean singleton) {
        Object instance = null;
        if (singleton) {
            instance = spiInstance.get(pluginClassName);
            if (instance != null) {
                return instance;
            }
        }

        Class<?> pluginClass = loadAndValidPluginClass(pluginClassName);
        spiImpl.put(pluginClassName, pluginClass);
        instance = newInstanceWithoutArgs(pluginClass);
        // Published before injection so that any field further down the dependency chain typed
        // with this same interface receives this object; a cycle such as A injecting B injecting A
        // hands B the half-built A instead of recursing forever.
        ioCIntermediateInstance.put(interfaceClassName, instance);
        try {
            injectPlugin(instance);
            initPlugin(instance);
        } finally {
            ioCIntermediateInstance.remove(interfaceClassName);
        }
        // Cached only after init returns, so the unlocked fast path in getPlugin never sees an
        // uninitialized singleton.
        if (singleton) {
            spiInstance.put(pluginClassName, instance);
        }
        return instance;
    }

    private void injectPlugin(Object instance) {
        List<Field> allFieldsIncludeInherit = ReflectionUtil.getFields(instance.getClass());
        Class<?> fieldType;
        for (Field declaredField : allFieldsIncludeInherit) {
            fieldType = declaredField.getType();
            if (declaredField.isAnnotationPresent(TaiChiPluginInject.class) && fieldType.isAnnotationPresent(TaiChiPluginSpi.class)) {
                // The original accessibility is restored in finally whether or not the set
                // succeeded.
                boolean accessible = declaredField.isAccessible();
                try {
                    declaredField.setAccessible(true);
                    // A plugin of this interface still being built higher up the call stack takes
                    // precedence over the cache, which is what lets mutually dependent plugins
                    // resolve.
                    Object fieldToInject = ioCIntermediateInstance.get(fieldType.getCanonicalName());
                    if (fieldToInject == null) {
                        fieldToInject = getPlugin(fieldType);
                        if (fieldToInject == null) {
                            throw new IllegalStateException(String.format("Inject [%s] failed! Make sure has spi config file in directory [%s]",
                                    fieldType.getCanonicalName(), LOCAL_SPI_DIRECTORY));
                        }
                    }
                    declaredField.set(instance, fieldToInject);
                    log.info("Inject plugin [{}/{}] into [{}#{}]",
                            fieldType.getSimpleName(), fieldToInject.getClass().getCanonicalName(), instance.getClass().getCanonicalName(), declaredField.getName());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    declaredField.setAccessible(accessible);
                }
            }
        }
    }

    /**
     * Only methods declared on the concrete class are examined, not inherited ones. Having no init
     * method is allowed, while more than one, or one with parameters, throws. Any throwable from
     * the call, including the InvocationTargetException wrapping the method's own exception, is
     * rethrown as RuntimeException.
     */
    private void initPlugin(Object instance) {
        Class<?> instanceClass = instance.getClass();
        Method[] declaredMethods = instanceClass.getDeclaredMethods();
        Method theInitMethod = null;
        for (Method method : declaredMethods) {
            if (method.isAnnotationPresent(TaiChiPluginInit.class)) {
                if (method.getParameterCount() > 0) {
                    throw new IllegalStateException(String.format("Plugin [%s] init method [%s] should not have parameters!",
                            instanceClass.getCanonicalName(), method.getName()));
                }
                if (theInitMethod != null) {
                    throw new IllegalStateException(String.format("Plugin [%s] has more than one init method!",
                            instanceClass.getCanonicalName()));
                }
                theInitMethod = method;
            }
        }
        if (theInitMethod == null) {
            return;
        }
        boolean accessible = theInitMethod.isAccessible();
        try {
            theInitMethod.setAccessible(true);
            theInitMethod.invoke(instance);
        } catch (Throwable t) {
            throw new RuntimeException(String.format("Plugin [%s] call init method failed!", instanceClass.getCanonicalName()), t);
        } finally {
            theInitMethod.setAccessible(accessible);
        }
    }

    /**
     * Takes every resource named META-INF/taichi/ visible to the plugin class loader, so several
     * jars and directories all contribute to one map. A jar URL is read by scanning the jar's
     * entries, and any other URL is treated as a file-system directory. Finding no directory at
     * all throws, and any load error aborts the whole scan.
     */
    private static Map<String, Map<String, String>> loadSpiConfig() {
        Map<String, Map<String, String>> spiConfig = new HashMap<>();
        ClassLoader classLoader = PluginLoader.pluginClassLoader();
        try {
            Enumeration<URL> urls = classLoader.getResources(LOCAL_SPI_DIRECTORY);
            if (urls == null || !urls.hasMoreElements()) {
                throw new RuntimeException(String.format("SPI config not found in dir [%s]", LOCAL_SPI_DIRECTORY));
            }

            while (urls.hasMoreElements()) {
                URL resourceURL = urls.nextElement();
                log.info("resourceURL: {}", resourceURL.toString());
                String protocol = resourceURL.getProtocol();
                if ("jar".equalsIgnoreCase(protocol)) { // 适配jar包依赖
                    loadSpiResourceFromJars(spiConfig, resourceURL); // 加载jar包
                    continue;
                } else {
                    URI resourceURI = resourceURL.toURI();
                    log.info("resourceURI: {}", resourceURI);
                    loadSpiResourceFromFile(spiConfig, resourceURI);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return spiConfig;
    }

    /**
     * Each file directly in the directory is one interface's config; an empty directory throws
     * rather than being skipped.
     */
    private static void loadSpiResourceFromFile(Map<String, Map<String, String>> spiConfig, URI resourceURI) {
        File fileMetaInf = new File(resourceURI);
        File[] files = fileMetaInf.listFiles();
        if (files == null || files.length == 0) {
            throw new RuntimeException(String.format("SPI config not found in dir [%s]", LOCAL_SPI_DIRECTORY));
        }
        for (File file : files) {
            loadSpiResource(spiConfig, file);
        }
    }

    /**
     * 每一个spi配置文件，加载一次
     * 包括一个spi接口对应的多个实现类
     * @param spiConfig
     * @param resourceFile
     */
    private static void loadSpiResource(Map<String, Map<String, String>> spiConfig, File resourceFile) {
        // The file name, after the last path separator, is taken as the interface name.
        String interfaceClass = resourceFile.getName();
        try {
            List<String> lines = Files.readAllLines(resourceFile.toPath(), StandardCharsets.UTF_8);
            Map<String, String> config = parseSpiConfig(lines);
            if (config.isEmpty()) {
                throw new IllegalStateException("Spi config file is empty!");
            }
            loadSpiResource(spiConfig, interfaceClass, config);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Load SPI [%s] config got exception: %s", interfaceClass, e.getMessage()), e);
        }
    }

    /**
     * 从jar包中加载配置文件
     * @param spiConfig
     */
    private static void loadSpiResourceFromJars(Map<String, Map<String, String>> spiConfig, URL resourceURL) {
        try {
            JarURLConnection jarURLConnection = (JarURLConnection)resourceURL.openConnection();
            if (jarURLConnection == null) {
                throw new RuntimeException("connect to ["+resourceURL.toString()+"] failed");
            }

            // getJarFile gives the whole jar, so every entry in it is scanned and filtered by path
            // rather than just the directory's children.
            JarFile jarFile = jarURLConnection.getJarFile();
            Enumeration<JarEntry> jarEntrys = jarFile.entries();
            while(jarEntrys.hasMoreElements()){
                JarEntry jarEntry = jarEntrys.nextElement();
                if(jarEntry.isDirectory()|| !jarEntry.getName().contains(LOCAL_SPI_DIRECTORY)){
                    continue;
                }

                loadSpiResource(spiConfig, jarFile, jarEntry); // 只加载taichi目录下的配置文件
            }
        } catch (Exception e) {
            // Any failure in this jar, including a malformed or conflicting config file, fails the
            // load, as it does for a config directory.
            throw new RuntimeException(String.format("Load SPI from [%s] failed", resourceURL), e);
        }
    }

    private static void loadSpiResource(Map<String, Map<String, String>> spiConfig, JarFile jarFile, JarEntry jarEntry) {
        String entryName = jarEntry.getName();
        // Removing the directory prefix leaves the file name, e.g. META-INF/taichi/com.x.Codec
        // becomes com.x.Codec, the key used for lookup by canonical name.
        String interfaceClass = entryName.replace(LOCAL_SPI_DIRECTORY, ""); // 只留下文件名，也就是接口class
        try {
            List<String> lines = new ArrayList<>();
            InputStream inputStream = jarFile.getInputStream(jarEntry);
            InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader);

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            Map<String, String> config = parseSpiConfig(lines);
            if (config.isEmpty()) {
                throw new IllegalStateException("Spi config file is empty!");
            }

            loadSpiResource(spiConfig, interfaceClass, config);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Load SPI [%s] config got exception: %s", interfaceClass, e.getMessage()), e);
        }
    }


    /**
     * Merges one file into the shared map across all files. The same name mapped to the same class
     * in two files is accepted, while different classes throw; e.g. fast=A in one file and fast=A
     * in another is fine, but fast=B fails.
     */
    private static void loadSpiResource(Map<String, Map<String, String>> spiConfig, String interfaceClass, Map<String, String> spiFileContent) {
        Map<String, String> nameToClass = spiConfig.computeIfAbsent(interfaceClass, key -> new HashMap<>());
        spiFileContent.forEach((pluginName, implClass) -> {
            if (nameToClass.containsKey(pluginName) && !implClass.equals(nameToClass.get(pluginName))) {
                throw new IllegalStateException(String.format("Load SPI [%s] duplicated [%s, %s]",
                        interfaceClass, implClass, nameToClass.get(pluginName)));
            }
            log.info("Load SPI config: {} -> ({} -> {})", interfaceClass, pluginName, implClass);
            nameToClass.put(pluginName, implClass);
        });
    }

    /**
     * Turns cleaned lines into name to class, e.g. "a,b = com.x.Impl" maps both a and b to
     * com.x.Impl.
     */
    private static Map<String, String> parseSpiConfig(List<String> lines) {
        List<String> validLines = parseValidSpiConfigLines(lines);
        checkSpiConfig(validLines);

        Map<String, String> config = new HashMap<>();
        for (String line : validLines) {
            int indexOfSep = line.indexOf('=');
            // With no '=' the index is -1, so substring(0) keeps the whole line as the class; a
            // leading '=' likewise makes the line unnamed and keeps the text after it.
            if (indexOfSep <= 0) {
                config.put(DEFAULT_PLUGIN_NAME, line.substring(indexOfSep + 1).trim());
                continue;
            }
            String implClass = line.substring(indexOfSep + 1).trim();
            String[] names = NAME_SEPARATOR.split(line.substring(0, indexOfSep).trim());
            for (String name : names) {
                // A name repeated within one file is allowed only if it points at the same class.
                if (config.containsKey(name) && !implClass.equals(config.get(name))) {
                    throw new IllegalStateException(String.format("Load SPI duplicated [%s, %s]",
                            implClass, config.get(name)));
                }
                config.put(name, implClass);
            }
        }
        return config;
    }

    /**
     * Drops everything from the first '#' on, then trims, and discards lines left empty; e.g. "
     * a=X # note" becomes "a=X".
     */
    private static List<String> parseValidSpiConfigLines(List<String> lines) {
        List<String> validLines = new ArrayList<>(lines.size());
        for (String line : lines) {
            int indexOfSharp = line.indexOf('#');
            if (indexOfSharp >= 0) {
                line = line.substring(0, indexOfSharp);
            }
            line = line.trim();
            if (line.length() > 0) {
                validLines.add(line);
            }
        }
        return validLines;
    }

    /**
     * Requires at least one line and at most one unnamed line, since every unnamed line targets
     * the same default key.
     */
    private static void checkSpiConfig(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            throw new RuntimeException("Spi config file is empty!");
        }
        long noNameCnt = lines.stream().filter(line -> line.indexOf('=') <= 0).count();
        if (noNameCnt > 1) {
            throw new RuntimeException(String.format("Plugin name check failed! \n[%s]", String.join("\n", lines)));
        }
    }

    /**
     * Loads and initializes the class, then calls getConstructor only so that a class with no
     * public no-arg constructor fails here, before any instantiation.
     */
    private static Class<?> loadAndValidPluginClass(String pluginClassName) {
        ClassLoader classLoader = PluginLoader.pluginClassLoader();
        try {
            Class<?> clazz = Class.forName(pluginClassName, true, classLoader);
            clazz.getConstructor(); //构造器，仅寻找public
            return clazz;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Class.newInstance lets any exception from the constructor itself escape unchecked, so only
     * instantiation and access failures are wrapped here.
     */
    private static Object newInstanceWithoutArgs(Class<?> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
