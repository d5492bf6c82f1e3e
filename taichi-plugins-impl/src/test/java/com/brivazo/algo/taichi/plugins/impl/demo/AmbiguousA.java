/*
 * One of the two named implementations of Ambiguous, with no behaviour.
 */
package com.brivazo.algo.taichi.plugins.impl.demo;

public class AmbiguousA implements Ambiguous {
}
