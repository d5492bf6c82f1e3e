/*
 * A scene holds an optional default region and custom regions keyed by node name. getExperiment
 * routes a request by its region tag, then lets the chosen region pick the experiment. The Refresh
 * methods apply ZooKeeper changes to the regions. An update carries the old region's loaded
 * experiments over, so the experiments survive a change to the region's own data.
 */
package com.brivazo.algo.taichi.abtest.core.entity;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.abtest.core.repository.AbTestScene;
import com.brivazo.algo.taichi.abtest.core.store.Refresh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scene extends AbTestScene implements Refresh<Region> {
    private static final Logger log = LoggerFactory.getLogger(Scene.class);


    private volatile Region defaultRegion;
    private volatile Map<String/*regionName*/, Region> customRegions = new ConcurrentHashMap<>();

    public Experiment getExperiment(AbTestParam abTestParam) {
        Region targetRegion = defaultRegion;
        // Custom regions are checked first, and the first whose rule equals the tag wins. An empty
        // tag, or no hit, falls back to the default region.
        if (StringUtils.isNotEmpty(abTestParam.getRegionTag()) && !customRegions.isEmpty()) {
            for (Region region : customRegions.values()) {
                if (region.isHited(abTestParam.getRegionTag())) {
                    targetRegion = region;
                    break;
                }
            }
        }

        // The default region is null until one is loaded, so this throws instead of returning
        // null.
        if (null == targetRegion) {
            throw new RuntimeException(String.format("scene(%s) has no region for regionTag(%s)", getName(), abTestParam.getRegionTag()));
        }
        return targetRegion.getExperiment(abTestParam);
    }

    @Override
    public void addSubElement(String key, String data) {
        // A parse failure is logged and swallowed, so the region is never added. waitInitFinish
        // then sees a short count and times out.
        try {
            Region region = JSONObject.parseObject(data, Region.class);
            addNewRegion(key, region);
        } catch (Exception e) {
            log.warn("addSubElement failed key : {}, data: {}", key, data);
            log.error(e.getMessage());
        }
    }


    public void addNewRegion(String key, Region newRegion) {
        if (newRegion.isDefault()) {
            defaultRegion = newRegion;
        } else {
            customRegions.put(key, newRegion);
        }
    }

    @Override
    public void updateSubElement(String key, String data) {
        // Unlike add, a parse failure here propagates to the caller.
        Region newRegion = JSONObject.parseObject(data, Region.class);

        // The old region is the one held under this key, else the default region: the one
        // getSubElement gives the listener for this key's experiments, whatever the new flag.
        Region oldRegion = defaultRegion;
        if (customRegions.containsKey(key)) {
            oldRegion = customRegions.get(key);
        }
        if (oldRegion != null) {
            // 保留旧域中已加载的实验
            newRegion.setDefaultExperiment(oldRegion.getDefaultExperiment());
            newRegion.setCustomExperiments(oldRegion.getCustomExperiments());
        }
        // A region switched to default leaves the custom map.
        if (newRegion.isDefault()) {
            // A region switched to default leaves the custom map and replaces defaultRegion in
            // addNewRegion.
            customRegions.remove(key);
        }
        addNewRegion(key, newRegion);
    }

    @Override
    public void deleteSubElement(String key, String data) {
        // The default region is not removed here, only the custom entry.
        customRegions.remove(key);
    }

    @Override
    public Region getSubElement(String key) {
        // An unknown key yields the default region, which may be null.
        Region result = defaultRegion;
        if (customRegions.containsKey(key)) {
            result = customRegions.get(key);
        }
        return result;
    }

    @Override
    public boolean isSubElementCountMatch(int targetCount) {
        // The default region counts as one, the same way Region counts experiments.
        int totalCount = defaultRegion !=null?1:0;
        totalCount +=customRegions.size();
        log.info("diff region {} {} {}", getName(), totalCount, targetCount );
        return totalCount == targetCount;
    }


    public Region getDefaultRegion() {
        return defaultRegion;
    }

    public void setDefaultRegion(Region defaultRegion) {
        this.defaultRegion = defaultRegion;
    }

    public Map<String, Region> getCustomRegions() {
        return customRegions;
    }

    public void setCustomRegions(Map<String, Region> customRegions) {
        this.customRegions = customRegions;
    }
}
