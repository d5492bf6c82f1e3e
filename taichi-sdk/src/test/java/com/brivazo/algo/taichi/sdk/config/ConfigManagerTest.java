/*
 * Starts ConfigManager in an isolated class loader whose classpath puts a temporary folder holding
 * taichi-server.properties and taichi-local.properties ahead of the SDK classes, then reads typed
 * values through IConfiguration by reflection. The asserted values show the merge: local beats
 * server, server beats the built-in default, and a missing key either falls back to a passed
 * default or throws NoSuchElementException. EnvUtil.canPredict is checked from the same loader
 * once the local file names this host.
 */
package com.brivazo.algo.taichi.sdk.config;

import com.brivazo.algo.taichi.common.util.IpUtil;
import com.brivazo.algo.taichi.sdk.util.EnvUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigManagerTest {

    /**
     * Loads the SDK afresh in a class loader that also sees a taichi-server and a taichi-local file,
     * so the merge runs as in a service that ships both.
     */
    @Test
    void localOverridesServerOverridesDefaultWithTypedReads(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("taichi-server.properties"), "redis.port=6380\nmysql.username=server\nextra.hosts=a, b,c\n");
        // the host allowed to predict, named as the README says
        Files.writeString(dir.resolve("taichi-local.properties"), "mysql.username=local\nmodels.serving.master.host=" + IpUtil.getLocalIp() + "\n");
        // The temp folder comes first and every entry of the running classpath follows, so the
        // fresh loader finds both the property files and the SDK classes.
        List<URL> urls = new ArrayList<>();
        urls.add(dir.toUri().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Using the platform loader as parent, not the application loader, keeps the SDK classes
        // from being delegated upward, so ConfigManager and its static state are loaded anew here.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            // Classes from this loader differ from the test's own imports, so a cast to
            // IConfiguration would fail with ClassCastException; every call goes through
            // reflection instead.
            Object config = loader.loadClass(ConfigManager.class.getName()).getMethod("getSystemConfiguration").invoke(null);
            Class<?> type = loader.loadClass(IConfiguration.class.getName());
            Method getString = type.getMethod("getString", String.class);
            Method getInt = type.getMethod("getInt", String.class);

            assertEquals("127.0.0.1", getString.invoke(config, "redis.host"));
            assertEquals(6380, getInt.invoke(config, "redis.port"));
            assertEquals("local", getString.invoke(config, "mysql.username"));
            assertEquals(7, type.getMethod("getInt", String.class, int.class).invoke(config, "no.such.key", 7));
            assertEquals("dflt", type.getMethod("getString", String.class, String.class).invoke(config, "no.such.key", "dflt"));
            // The regex " *, *" also swallows the spaces around each comma, so "a, b,c" splits
            // into a, b and c.
            assertEquals(List.of("a", "b", "c"), type.getMethod("getStringList", String.class, String.class).invoke(config, "extra.hosts", " *, *"));
            assertEquals(true, loader.loadClass(EnvUtil.class.getName()).getMethod("canPredict").invoke(null));
            // Method.invoke wraps whatever the target throws in InvocationTargetException, so the
            // cause is unwrapped before its class is checked.
            Throwable missing = assertThrows(Exception.class, () -> getString.invoke(config, "no.such.key")).getCause();
            assertEquals(NoSuchElementException.class, missing.getClass());
        } finally {
            // Restoring the saved loader keeps later tests on the usual context class loader even
            // when an assertion fails.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
