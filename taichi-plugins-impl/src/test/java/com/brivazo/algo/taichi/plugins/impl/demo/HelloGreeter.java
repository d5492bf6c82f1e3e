/*
 * Default Greeter. The loader fills the annotated Dictionary field and then calls init, which
 * copies its word into prefix, so greet("bob") returns "hello, bob".
 */
package com.brivazo.algo.taichi.plugins.impl.demo;

import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInit;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInject;

public class HelloGreeter implements Greeter {
    @TaiChiPluginInject
    private Dictionary dictionary;
    private String prefix;

    @TaiChiPluginInit
    private void init() {
        prefix = dictionary.word();
    }

    public Dictionary dictionary() {
        return dictionary;
    }

    @Override
    public String greet(String who) {
        return prefix + ", " + who;
    }
}
