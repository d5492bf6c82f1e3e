/*
 * Tests the IBeanFactory that PluginLoader supplies. Each test writes a source package folder with
 * pack, registers it, then gets instances by alias, by full class name or with an interface list,
 * and calls them. The cases are re-registration changing code under instances already handed out,
 * a compile error keeping the loaded code, operator exceptions passing through both proxy kinds, a
 * reference to its own type, and a race between CglibProxyHandler.refresh and calls.
 */
package com.brivazo.algo.taichi.beans.core;

import com.brivazo.algo.taichi.beans.api.BeanCreateException;
import com.brivazo.algo.taichi.beans.api.ConfigurableBean;
import com.brivazo.algo.taichi.beans.api.IBeanFactory;
import com.brivazo.algo.taichi.beans.api.schema.OperatorSchema;
import com.brivazo.algo.taichi.beans.core.compiler.DynamicCompilerException;
import com.brivazo.algo.taichi.beans.core.exception.BeanCompileException;
import com.brivazo.algo.taichi.beans.core.proxy.CglibProxyHandler;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.common.config.ConfigMap;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Operators compiled at run time by the bean factory the plugin file names, laid out as the
 * package manager writes them (src/, dep/ named by full class name).
 */
class DynamicBeanFactoryTest {

    /**
     * Full class names serve as folder names under the temp root, and as a key beside the alias.
     */
    private static final String GREETER = "com.taichi.script.demo.Greeter";
    private static final String PIPELINE = "com.taichi.script.demo.Pipeline";

    /**
     * V1: default word "hello", output "word name".
     */
    private static final String GREETER_V1 = """
            package com.taichi.script.demo;
            import com.brivazo.algo.taichi.beans.api.TaiChiField;
            public class Greeter implements java.util.function.Function<String, String> {
                @TaiChiField(label = "greeting word", def = "hello")
                private String word;
                public String apply(String name) { return word + " " + name; }
            }
            """;

    /**
     * V2 changes both the default ("hi") and the format ("word, name!"), so each assertion shows
     * which code and which default ran.
     */
    private static final String GREETER_V2 = """
            package com.taichi.script.demo;
            import com.brivazo.algo.taichi.beans.api.TaiChiField;
            public class Greeter implements java.util.function.Function<String, String> {
                @TaiChiField(label = "greeting word", def = "hi")
                private String word;
                public String apply(String name) { return word + ", " + name + "!"; }
            }
            """;

    /**
     * Pipeline has three configurable fields with defaults and a reference to Greeter. It outputs
     * prefix:times:sizes:greeting; with prefix x, sizes [4,5] and the default times 3 that is
     * "x:3:[4, 5]:hello bob".
     */
    private static final String PIPELINE_V1 = """
            package com.taichi.script.demo;
            import com.brivazo.algo.taichi.beans.api.TaiChiField;
            import com.brivazo.algo.taichi.beans.api.TaiChiReference;
            import java.util.List;
            public class Pipeline implements java.util.function.Function<String, String> {
                @TaiChiField(label = "prefix", def = "p")
                private String prefix;
                @TaiChiField(label = "sizes", def = "[1,2]")
                private List<Integer> sizes;
                @TaiChiField(def = "3")
                private int times;
                @TaiChiReference
                private Greeter greeter;
                public String apply(String name) { return prefix + ":" + times + ":" + sizes + ":" + greeter.apply(name); }
            }
            """;

    /**
     * A fresh directory for each test.
     */
    @TempDir
    Path root;

    private final IBeanFactory factory = PluginLoader.getPluginLoader(IBeanFactory.class).getPlugin();

    @Test
    void registersCompilesInjectsAndSwitchesInstancesToNewCode() throws Exception {
        // Registering an alias for the first time returns true.
        assertTrue(factory.registerBean(pack("greeter", GREETER, GREETER_V1, Map.of())));
        // Pipeline's package carries Greeter's source as a dep because Pipeline refers to it.
        assertTrue(factory.registerBean(pack("pipeline", PIPELINE, PIPELINE_V1, Map.of(GREETER, GREETER_V1))));

        // Overrides prefix and sizes, while times keeps its default 3. The text "[4,5]" becomes a
        // List that prints as "[4, 5]".
        ConfigMap config = ConfigMap.newMutableConfigMap(Map.of("prefix", "x", "sizes", "[4,5]"));
        Function<String, String> pipeline = factory.getInstance(new ConfigurableBean("pipeline", config));
        // The full class name and an interface list give the JDK-proxy path, beside the alias-only
        // CGLIB path above.
        Function<String, String> viaInterface = factory.getInstance(new ConfigurableBean(PIPELINE, config), new Class<?>[]{Function.class});
        // A null config leaves every field at its default, so word is "hello".
        Function<String, String> greeter = factory.getInstance(new ConfigurableBean("greeter", null));
        assertEquals("x:3:[4, 5]:hello bob", pipeline.apply("bob"));
        assertEquals("x:3:[4, 5]:hello bob", viaInterface.apply("bob"));

        // new code for the referenced operator reaches the instances and references handed out
        assertFalse(factory.registerBean(pack("greeter", GREETER, GREETER_V2, Map.of())));
        // Re-registering returns false. The greeter handed out earlier now runs V2, with the new
        // default "hi".
        assertEquals("hi, bob!", greeter.apply("bob"));
        // The Greeter injected into the pipeline also runs V2.
        assertEquals("x:3:[4, 5]:hi, bob!", pipeline.apply("bob"));

        // new code for the operator itself keeps each instance's config
        factory.registerBean(pack("pipeline", PIPELINE, PIPELINE_V1.replace("\":\" + times", "\"/\" + times"), Map.of(GREETER, GREETER_V2)));
        // The replace turns the ":" before times into "/". Both pipeline instances keep prefix x
        // and sizes [4, 5].
        assertEquals("x/3:[4, 5]:hi, bob!", pipeline.apply("bob"));
        assertEquals("x/3:[4, 5]:hi, bob!", viaInterface.apply("bob"));

        // Each schema is name|label|default. times has no label, so that part is empty; the sort
        // makes field order irrelevant.
        List<OperatorSchema> schemas = factory.getSchemaList("pipeline");
        assertEquals(List.of("prefix|prefix|p", "sizes|sizes|[1,2]", "times||3"), schemas.stream()
                .map(s -> s.getName() + "|" + s.getLabel() + "|" + s.getValue()).sorted().collect(Collectors.toList()));
    }

    @Test
    void addAliasTakesTheAliasFirstAsTheInterfaceDeclares() throws Exception {
        String hello = "com.taichi.script.alias.Hello";
        // A copy of Greeter with its package and class renamed.
        factory.registerBean(pack("hello", hello, GREETER_V1.replace("demo", "alias").replace("Greeter", "Hello"), Map.of()));
        // The alias goes first, then the full class name.
        factory.addAlias("helloAgain", hello);
        Function<String, String> byAlias = factory.getInstance(new ConfigurableBean("helloAgain", null));
        assertEquals("hello ann", byAlias.apply("ann"));
        // Parameter names read by reflection are the real ones only if the interface was compiled
        // with -parameters; otherwise they are arg0 and arg1.
        assertEquals(List.of("alias", "fullClassName"), Stream.of(IBeanFactory.class.getMethod("addAlias", String.class, String.class)
                .getParameters()).map(Parameter::getName).collect(Collectors.toList()));
    }

    @Test
    void compileErrorKeepsTheLoadedOperator() throws Exception {
        String counter = "com.taichi.script.other.Counter";
        String source = """
                package com.taichi.script.other;
                public class Counter implements java.util.function.Function<String, String> {
                    public String apply(String s) { return String.valueOf(s.length()); }
                }
                """;
        factory.registerBean(pack("counter", counter, source, Map.of()));
        Function<String, String> before = factory.getInstance(new ConfigurableBean("counter", null));

        // String has no size(), so registration fails with a BeanCompileException that wraps the
        // compiler's exception.
        BeanCompileException e = assertThrows(BeanCompileException.class,
                () -> factory.registerBean(pack("counter", counter, source.replace("s.length()", "s.size()"), Map.of())));
        assertInstanceOf(DynamicCompilerException.class, e.getCause());
        // The source name is the path of its string URI, and the bad call is on the third line of
        // the source.
        assertTrue(e.getCause().getMessage().contains("Counter.java:3"), e.getCause().getMessage());

        // The instances fetched before and after the failed registration both run the old code:
        // "abcd" gives "4".
        Function<String, String> after = factory.getInstance(new ConfigurableBean("counter", null));
        assertEquals("4", before.apply("abcd"));
        assertEquals("4", after.apply("abcd"));
    }

    @Test
    void callersOfBothProxiesGetTheOperatorsOwnException() throws Exception {
        String strict = "com.taichi.script.other.Strict";
        factory.registerBean(pack("strict", strict, """
                package com.taichi.script.other;
                public class Strict implements java.util.function.Function<String, String> {
                    public String apply(String s) { throw new IllegalArgumentException("empty name"); }
                }
                """, Map.of()));
        // With no interfaces the factory hands out the CGLIB proxy, and with Function.class the
        // JDK proxy. Both rethrow the operator's IllegalArgumentException as it is, not wrapped.
        Function<String, String> cglib = factory.getInstance(new ConfigurableBean("strict", null));
        Function<String, String> jdk = factory.getInstance(new ConfigurableBean("strict", null), new Class<?>[]{Function.class});
        assertEquals("empty name", assertThrows(IllegalArgumentException.class, () -> cglib.apply("")).getMessage());
        assertEquals("empty name", assertThrows(IllegalArgumentException.class, () -> jdk.apply("")).getMessage());
    }

    @Test
    void referenceToItsOwnTypeFailsToCreateInsteadOfRecursing() throws Exception {
        String node = "com.taichi.script.other.Node";
        factory.registerBean(pack("node", node, """
                package com.taichi.script.other;
                import com.brivazo.algo.taichi.beans.api.TaiChiReference;
                public class Node implements java.util.function.Function<String, String> {
                    @TaiChiReference
                    private Node next;
                    public String apply(String s) { return s; }
                }
                """, Map.of()));
        // Node references its own type. Creating it must fail with BeanCreateException instead of
        // recursing without end.
        assertThrows(BeanCreateException.class, () -> factory.getInstance(new ConfigurableBean("node", null)));
    }

    @Test
    void refreshToAnotherClassNeverMeetsACallWithTheOldClassesMethod() throws Exception {
        // The handler is driven directly: intercept is called with List.size, which suits both
        // target classes used below.
        CglibProxyHandler handler = new CglibProxyHandler(new ArrayList<>(List.of("a")));
        Method size = List.class.getMethod("size");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        // Calls in a loop until done is set or a call fails.
        Thread caller = new Thread(() -> {
            while (!done.get() && failure.get() == null) {
                try {
                    handler.intercept(null, size, new Object[0], null);
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        });
        caller.start();
        for (int i = 0; i < 2000 && failure.get() == null; i++) {
            // Switches the target between LinkedList and ArrayList 2000 times while the caller
            // runs. Any mismatch between a call and the current target would set failure.
            handler.refresh(i % 2 == 0 ? new LinkedList<>(List.of("b")) : new ArrayList<>(List.of("a")));
        }
        done.set(true);
        caller.join();
        // Null means no call failed during the switches.
        assertNull(failure.get());
    }

    /**
     * Writes a fresh package folder, as the package manager does before each registration.
     */
    private SourcePackage pack(String alias, String mainClassName, String source, Map<String, String> deps) throws IOException {
        // One folder per main class. An old folder is deleted deepest-first, since the reverse
        // order puts children before their parents, so a re-registration sees only the new files.
        Path dir = root.resolve(mainClassName);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir.resolve("src"));
        Files.createDirectories(dir.resolve("dep"));
        // The main source goes to src/<fullClassName>.java and each dep to
        // dep/<fullClassName>.java.
        Files.writeString(dir.resolve("src").resolve(mainClassName + ".java"), source);
        for (Map.Entry<String, String> dep : deps.entrySet()) {
            Files.writeString(dir.resolve("dep").resolve(dep.getKey() + ".java"), dep.getValue());
        }
        // Alias, main class and folder path of the written package.
        return new SourcePackage(alias, mainClassName, dir.toString());
    }
}
