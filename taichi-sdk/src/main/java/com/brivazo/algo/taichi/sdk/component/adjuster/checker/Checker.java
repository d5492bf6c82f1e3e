/*
 * Contract for an item rule: init configures it from a name, source, field and args string, then
 * check evaluates one item's features.
 */
package com.brivazo.algo.taichi.sdk.component.adjuster.checker;

import java.util.Map;

public interface Checker {
    boolean init(String name, String source, String field, String args);

    String getName();

    String getSource();

    String getField();

    boolean check(Long itemId, Map<String, Object> feature);
}
