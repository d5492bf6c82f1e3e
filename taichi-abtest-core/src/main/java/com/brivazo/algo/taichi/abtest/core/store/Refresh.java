/*
 * Defines how an in-memory holder takes keyed node changes, serves children by key and reports its
 * child count.
 */
package com.brivazo.algo.taichi.abtest.core.store;

/**
 * zookeeper 变化后刷新内存中数据的方式
 */
public interface Refresh<T> {

    void addSubElement(String key, String data);

    void updateSubElement(String key, String data);

    void deleteSubElement(String key, String data);

    T getSubElement(String key);

    boolean isSubElementCountMatch(int count);


}
