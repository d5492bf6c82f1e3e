/*
 * Implementation the test obtains under the name "b"; no behaviour.
 */
package com.brivazo.algo.taichi.plugins.impl.demo;

public class AmbiguousB implements Ambiguous {
}
