/*
 * Builds and caches org.reflections Reflections instances for lists of packages, keyed by the
 * sorted package names and the sorted scanner class names. A lookup either returns the cached
 * instance or collects each package's classpath URLs, scans them, and stores the result. Entries
 * are never removed.
 */
package com.brivazo.algo.taichi.reflection;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

/**
 * Caches one Reflections instance per package set and scanner set.
 */
public final class ReflectionsManager {

    /**
     * packages and scanners -> reflections map(singleton)
     */
    private static final Map<String, Reflections> REFLECTIONS_MAP = new HashMap<>();

    /**
     * Defaults to the type-annotation and subtype scanners.
     */
    public static Reflections getReflections(List<String> packagesToScan) {
        return getReflections(packagesToScan, new TypeAnnotationsScanner(), new SubTypesScanner());
    }

    /**
     * Synchronized because the HashMap is both read and written here; it also ensures that
     * concurrent callers with the same key build only one instance.
     */
    public static synchronized Reflections getReflections(List<String> packagesToScan, Scanner... scanners) {
        List<String> packagesOrdered = new ArrayList<>(packagesToScan);
        // Sorting makes the key independent of order: ["b","a"] and ["a","b"] both give "a;b".
        // The scanners' class names, sorted as well, are part of the key.
        Collections.sort(packagesOrdered);

        // Only scanner class names enter the key, so two differently configured scanners of the
        // same class share one cached entry.
        String cacheKey = String.join(";", packagesOrdered) + "|" + Arrays.stream(scanners)
                .map(scanner -> scanner.getClass().getName()).sorted().collect(Collectors.joining(";"));

        Reflections reflections = REFLECTIONS_MAP.get(cacheKey);
        if (reflections != null) {
            return reflections;
        }

        // Collecting into a set drops URLs shared by several packages, such as a single jar that
        // holds two of them.
        Set<URL> urls = packagesOrdered.stream()
                .map(x -> ClasspathHelper.forPackage(x))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // Only inputs whose names end in .class reach the scanners.
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setUrls(urls)
                .useParallelExecutor()
                .setScanners(scanners)
                .filterInputsBy(fileName -> Objects.requireNonNull(fileName).endsWith(".class"))
                .setExpandSuperTypes(true);

        reflections = new Reflections(builder);
        REFLECTIONS_MAP.put(cacheKey, reflections);
        return reflections;
    }
}
