/*
 * Contract for A/B regions: creating a default region for a scene or a region from JSON, looking
 * regions up by id, and changing their status.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestRegion;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestScene;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;

import java.util.List;

public interface RegionService {
    /**
     * The implementation also publishes the new region and creates its default experiment.
     */
    void createDefaultAbRegion(AbTestScene newScene, int segmentationType,String segmentationRule);

    void createDefaultAbRegion(AbTestRegion abTestRegion);

    List<AbTestRegion> searchAbTestRegion(List<Integer> ids);

    void createAbRegion(JSONObject regionInfo);

    void updateRegionStatus(List<Integer> ids, StatusEnum status);

    void updateRegionStatus(Integer id, StatusEnum status);
}
