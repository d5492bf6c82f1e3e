/*
 * Default Dictionary in the tests; its word becomes the greeting prefix.
 */
package com.brivazo.algo.taichi.plugins.impl.demo;

public class EnglishDictionary implements Dictionary {
    @Override
    public String word() {
        return "hello";
    }
}
