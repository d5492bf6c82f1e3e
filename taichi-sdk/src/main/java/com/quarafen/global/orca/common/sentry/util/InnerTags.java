/*
 * Stores a tag map as a flat int array of key and value indexes into the shared TagKvDict,
 * rebuilding a string map on demand. The array holds pairs in the map's iteration order, and 0
 * marks a key or value that was null or empty.
 */
package com.quarafen.global.orca.common.sentry.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerTags {
    private static final Logger logger = LoggerFactory.getLogger(InnerTags.class);
    /**
     * Length is twice the tag count: even slots hold key indexes, odd slots hold value indexes;
     * for {"host":"a"} with ids 3 and 4 it is [3, 4].
     */
    private int[] tagsIndex;
    public InnerTags(Map<String, String> tags){
        if (tags != null && !tags.isEmpty()){
            tagsIndex = new int[tags.size()*2];
            int index = 0;
            for (Map.Entry<String,String> item : tags.entrySet()){
                String key = item.getKey();
                if (key == null || key.isEmpty()){
                    logger.error("tags's key is null, sentry don't receive this tags");
                    // 0 is never issued by TagKvDict, since ids start at 1, so it can mark a
                    // missing entry; the paired value is still stored but later ignored.
                    tagsIndex[index++] = 0;
                } else {
                    tagsIndex[index++] = TagKvDict.getInstance().getIndexByString(key);
                }
                String value = item.getValue();
                if (value == null || value.isEmpty()){
                    logger.error("tags's value is null, sentry don't receive this tags");
                    tagsIndex[index++] = 0;
                } else {
                    tagsIndex[index++] = TagKvDict.getInstance().getIndexByString(value);
                }
            }
        } else {
            // Empty array, so toMap returns an empty map.
            tagsIndex = new int[0];
        }
    }

    public Map<String,String> toMap(){
        Map<String,String> tags = new HashMap<>();
        int size = tagsIndex.length;
        for (int i = 0; i < size; i += 2){
            int keyIndex = tagsIndex[i];
            int valueIndex = tagsIndex[i+1];
            // Pairs with a marked key or value are left out.
            if (keyIndex == 0 || valueIndex == 0){
                continue;
            }
            String key = TagKvDict.getInstance().getStringByIndex(keyIndex);
            String value = TagKvDict.getInstance().getStringByIndex(valueIndex);
            // Covers an index that the dictionary cannot resolve.
            if (key == null || value == null){
                continue;
            }
            // Returns a new HashMap each call, without the original iteration order.
            tags.put(key,value);
        }
        return tags;
    }

}
