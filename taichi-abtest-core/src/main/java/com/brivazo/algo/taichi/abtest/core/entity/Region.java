/*
 * A region holds one optional default experiment and custom experiments keyed by node name, and
 * picks one per request. The choice depends on the segmentation type: hash shunting buckets an MD5
 * of scene plus uuid, and UUID shunting tests one uuid character. Otherwise, or when no custom
 * rule hits, it returns the default experiment. The Refresh methods apply ZooKeeper node changes,
 * parsing the JSON data into Experiment.
 */
package com.brivazo.algo.taichi.abtest.core.entity;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.abtest.core.repository.AbTestRegion;
import com.brivazo.algo.taichi.abtest.core.repository.SegmentationType;
import com.brivazo.algo.taichi.abtest.core.store.Refresh;
import com.brivazo.algo.taichi.abtest.core.util.HashUtil;
import com.brivazo.algo.taichi.abtest.core.util.Md5Util;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Region extends AbTestRegion implements Refresh<Experiment> {
    private static final Logger log = LoggerFactory.getLogger(Region.class);

    private static final int defaultUuidIndex = 1; //默认uuid的位数为1

    private static final int defaultExperimentBucket = 100; //默认hash桶数


    private volatile Experiment defaultExperiment;
    private volatile Map<String/*expTag*/, Experiment> customExperiments = new ConcurrentHashMap<>();

    /**
     * 是否为默认域
     */
    public boolean isDefault() {
        return getIsDefault() == 1;
    }

    public boolean isHited(String regionTag) {
        return getRegionRule().equals(regionTag);
    }

    public Experiment getExperiment(AbTestParam abTestParam) {
        // Any other segmentation type skips the custom experiments entirely and returns the
        // default, which may be null.
        if (getSegmentationType() == SegmentationType.HASH.getValue()) {
            return hashShunt(abTestParam);
        } else if (getSegmentationType() == SegmentationType.UUID.getValue()) {
            return uuidShunt(abTestParam);
        }
        return defaultExperiment;
    }

    public Experiment uuidShunt(AbTestParam abTestParam) {
        String uuid = abTestParam.getUuid();
        // The configured position is 1-based. With the default of 1, index 0 is used, so the first
        // uuid character is tested.
        int position = getUUidShuntPosition() - 1;
        // A missing or too-short uuid, or an empty custom map, goes straight to the default
        // experiment.
        if (!StringUtils.isEmpty(uuid) && uuid.length() > position && !customExperiments.isEmpty()) {
            String uuidPositionVal = String.valueOf(uuid.charAt(position));

            for (Experiment experiment : customExperiments.values()) {

                if (experiment.isHitedUuidSegmentRule(uuidPositionVal)) {
                    return experiment;
                }
            }

            return defaultExperiment;

        } else {
            return defaultExperiment;
        }

    }

    private int getUUidShuntPosition() {
        // The cast requires the config value to be an Integer.
        return (Integer) getSegmentationConfig().getOrDefault("uuidShuntPosition", defaultUuidIndex);
    }


    public Experiment hashShunt(AbTestParam abTestParam) {
        String uuid = abTestParam.getUuid();
        String scene = abTestParam.getScene();

        int experimentBucket = getHashBucket();


        // The bucket runs from 1 to the bucket count. With 100 buckets, a hash whose remainder is
        // 41 gives 42. The same scene and uuid always land in the same bucket.
        int val = 1 + HashUtil.getHashCode(Md5Util.get32Md5String(scene + uuid)).mod(BigInteger.valueOf(experimentBucket)).intValue();

        // ConcurrentHashMap has no fixed iteration order, so with overlapping rules the experiment
        // visited first wins.
        for (Experiment experiment : customExperiments.values()) {

            if (experiment.isHitedHashSegmentRule(val)) {
                return experiment;
            }
        }

        return defaultExperiment;
    }

    private int getHashBucket() {
        return (Integer) getSegmentationConfig().getOrDefault("hashTotalBucket", defaultExperimentBucket);
    }


    @Override
    public void addSubElement(String key, String data) {
        Experiment experiment = JSONObject.parseObject(data, Experiment.class);
        addNewExperiment(key, experiment);
    }

    public void addNewExperiment(String key, Experiment experiment) {
        // A default experiment replaces the previous default, and custom ones replace any entry
        // under the same key. This is why update can reuse this method.
        if (experiment.isDefault()) {
            defaultExperiment = experiment;
        } else {
            customExperiments.put(key, experiment);
        }
    }


    @Override
    public void updateSubElement(String key, String data) {
        Experiment newExperiment = JSONObject.parseObject(data, Experiment.class);

        addNewExperiment(key, newExperiment);
    }

    @Override
    public void deleteSubElement(String key, String data) {
        // Only the custom map is touched; defaultExperiment stays as it is.
        customExperiments.remove(key);
    }

    @Override
    public Experiment getSubElement(String key) {
        // An unknown key yields the default experiment rather than null.
        Experiment result = defaultExperiment;
        if (customExperiments.containsKey(key)) {
            result = customExperiments.get(key);
        }
        return result;
    }

    @Override
    public boolean isSubElementCountMatch(int targetCount) {
        // The default counts as one, matching the ZooKeeper child that holds it.
        int totalCount = defaultExperiment != null?1:0;
        totalCount += customExperiments.size();
        log.info("diff expt {} {} {}", getName(), totalCount, targetCount );
        return totalCount == targetCount;
    }

    public Experiment getDefaultExperiment() {
        return defaultExperiment;
    }

    public void setDefaultExperiment(Experiment defaultExperiment) {
        this.defaultExperiment = defaultExperiment;
    }

    public Map<String, Experiment> getCustomExperiments() {
        return customExperiments;
    }

    /**
     * Scene.updateSubElement passes an old region's map in here, so the map object is shared
     * rather than copied.
     */
    public void setCustomExperiments(Map<String, Experiment> customExperiments) {
        this.customExperiments = customExperiments;
    }
}
