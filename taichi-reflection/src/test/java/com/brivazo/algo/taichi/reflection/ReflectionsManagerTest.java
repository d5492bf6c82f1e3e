/*
 * Checks that ReflectionsManager, after scanning a package with its default scanners, can be asked
 * again for the same package with a MethodAnnotationsScanner and then finds this @Test method.
 */
package com.brivazo.algo.taichi.reflection;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.reflections.scanners.MethodAnnotationsScanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ReflectionsManagerTest {

    @Test
    void thePackagesScannedAgainWithOtherScannersAnswerTheirQueries() throws Exception {
        String pkg = ReflectionsManagerTest.class.getPackage().getName();
        // This first call uses the default scanners, and its result is ignored.
        ReflectionsManager.getReflections(Collections.singletonList(pkg));

        assertTrue(ReflectionsManager.getReflections(Collections.singletonList(pkg), new MethodAnnotationsScanner())
                .getMethodsAnnotatedWith(Test.class)
                .contains(ReflectionsManagerTest.class.getDeclaredMethod("thePackagesScannedAgainWithOtherScannersAnswerTheirQueries")));
    }
}
