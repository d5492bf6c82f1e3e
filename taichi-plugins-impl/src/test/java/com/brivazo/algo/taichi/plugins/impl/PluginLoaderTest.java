/*
 * Checks PluginLoader and LocalSpiPluginFactory against the demo plugin interfaces and their
 * configuration files under META-INF/taichi. The tests cover default, named and non-singleton
 * lookup, field injection followed by the init method, failure on ambiguity, a malformed
 * configuration inside a jar, and refusal of types that are not plugin interfaces.
 */
package com.brivazo.algo.taichi.plugins.impl;

import com.brivazo.algo.taichi.plugins.api.IPluginFactory;
import com.brivazo.algo.taichi.plugins.impl.demo.Ambiguous;
import com.brivazo.algo.taichi.plugins.impl.demo.AmbiguousB;
import com.brivazo.algo.taichi.plugins.impl.demo.Dictionary;
import com.brivazo.algo.taichi.plugins.impl.demo.EnglishDictionary;
import com.brivazo.algo.taichi.plugins.impl.demo.Greeter;
import com.brivazo.algo.taichi.plugins.impl.demo.HelloGreeter;
import com.brivazo.algo.taichi.plugins.impl.demo.NotAPlugin;
import com.brivazo.algo.taichi.plugins.impl.demo.Unconfigured;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PluginLoaderTest {

    @Test
    void loadsDefaultNamedAndFreshPluginsFromTheSpiFiles() {
        PluginLoader<Greeter> greeters = PluginLoader.getPluginLoader(Greeter.class);

        // Without a name, getPlugin returns the default implementation, the same instance on every
        // call. Its Dictionary field holds that interface's own default singleton before init
        // reads the word from it.
        Greeter greeter = greeters.getPlugin();
        assertInstanceOf(HelloGreeter.class, greeter);
        assertEquals("hello, bob", greeter.greet("bob"), "injected dictionary, then init");
        assertSame(greeter, greeters.getPlugin());
        Dictionary dictionary = PluginLoader.getPluginLoader(Dictionary.class).getPlugin();
        assertInstanceOf(EnglishDictionary.class, dictionary);
        assertSame(dictionary, ((HelloGreeter) greeter).dictionary());

        // "loud" and "shout" give the same instance, while an unknown name gives null.
        assertEquals("HEY BOB", greeters.getPlugin("loud").greet("bob"));
        assertSame(greeters.getPlugin("loud"), greeters.getPlugin("shout"));
        assertNull(greeters.getPlugin("quiet"));

        // getNonSingletonPlugin builds a new instance on every call, still injected and
        // initialised, so it greets with the same prefix.
        Greeter fresh = greeters.getNonSingletonPlugin();
        assertNotSame(greeter, fresh);
        assertNotSame(fresh, greeters.getNonSingletonPlugin());
        assertEquals("hello, ann", fresh.greet("ann"));

        // With two implementations and no default, only a name selects one; the unnamed lookup
        // throws.
        PluginLoader<Ambiguous> ambiguous = PluginLoader.getPluginLoader(Ambiguous.class);
        assertInstanceOf(AmbiguousB.class, ambiguous.getPlugin("b"));
        assertThrows(RuntimeException.class, ambiguous::getPlugin, "several implementations and no default");
        // An interface with no configuration file yields null, not an exception.
        assertNull(PluginLoader.getPluginLoader(Unconfigured.class).getPlugin());
    }

    @Test
    void aMalformedConfigFileInAJarFailsTheFactory(@TempDir Path dir) throws Exception {
        // The jar holds a configuration file for the Broken interface that lists two class names
        // on separate lines, which the factory fails on.
        File jar = dir.resolve("broken-plugins.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/taichi/"));
            out.putNextEntry(new JarEntry("META-INF/taichi/com.brivazo.algo.taichi.plugins.impl.demo.Broken"));
            out.write("com.example.One\ncom.example.Two\n".getBytes(StandardCharsets.UTF_8));
        }
        // A fresh class loader over the test class path plus the jar, parented on the platform
        // loader. LocalSpiPluginFactory is thus loaded and statically initialised anew and can see
        // the jar.
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        urls.add(jar.toURI().toURL());
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Calling getInstance triggers the factory's static initialisation. Its failure
            // reaches the test as an ExceptionInInitializerError wrapped in
            // InvocationTargetException.
            Method getInstance = loader.loadClass(LocalSpiPluginFactory.class.getName()).getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            InvocationTargetException failed = assertThrows(InvocationTargetException.class, () -> getInstance.invoke(null));
            assertInstanceOf(ExceptionInInitializerError.class, failed.getCause());
        }
    }

    @Test
    void refusesTypesThatAreNoPluginInterfaces() {
        // An interface without the plugin annotation, a concrete class and the factory interface
        // itself are each refused; null yields null.
        assertThrows(UnsupportedOperationException.class, () -> PluginLoader.getPluginLoader(NotAPlugin.class));
        assertThrows(IllegalArgumentException.class, () -> PluginLoader.getPluginLoader(HelloGreeter.class));
        assertThrows(UnsupportedOperationException.class, () -> PluginLoader.getPluginLoader(IPluginFactory.class));
        assertNull(PluginLoader.getPluginLoader(null));
    }
}
