/*
 * Greeter the tests get under "loud" and "shout"; upper-cases the name.
 */
package com.brivazo.algo.taichi.plugins.impl.demo;

public class LoudGreeter implements Greeter {
    @Override
    public String greet(String who) {
        return "HEY " + who.toUpperCase();
    }
}
