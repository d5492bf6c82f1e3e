/*
 * Interns strings as positive integers in a process-wide two-way dictionary, so metric names and
 * tag keys and values can be kept as ints and turned back into text. Ids start at 1 and rise by
 * one for each new string; entries are never removed.
 */
package com.quarafen.global.orca.common.sentry.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TagKvDict {
    private ConcurrentHashMap<String, Integer> stringToIntMap;
    private ConcurrentHashMap<Integer, String> intToStringMap;
    /**
     * Starts at 0 and is incremented before use, so the first id handed out is 1.
     */
    private AtomicInteger incrId = new AtomicInteger(0);
    private TagKvDict(){
        stringToIntMap = new ConcurrentHashMap<>();
        intToStringMap = new ConcurrentHashMap<>();
    }
    private static class TagKvDictHandler {
        private static final TagKvDict instance = new TagKvDict();
    }
    public static TagKvDict getInstance() {
        return TagKvDictHandler.instance;
    }
    public int getIndexByString(String str){
        if (str == null || str.isEmpty()){
            // -1 is returned for null or empty input and nothing is stored.
            return -1;
        }
        Integer index = stringToIntMap.get(str);
        if (index == null){
            //add
            int nowIndex = incrId.incrementAndGet();
            stringToIntMap.put(str, nowIndex);
            intToStringMap.put(nowIndex, str);
            return nowIndex;
        }
        return index;
    }
    public String getStringByIndex(int index){
        // Zero and negative values are never issued, so they map to null without a lookup.
        if (index <= 0){
            return null;
        }
        return intToStringMap.get(index);
    }
    public int getStringMapSize(){
        return stringToIntMap.size();
    }
    public int getIntMapSize(){
        return intToStringMap.size();
    }
}
