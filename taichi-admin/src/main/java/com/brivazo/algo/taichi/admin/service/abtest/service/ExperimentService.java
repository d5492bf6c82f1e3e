/*
 * Contract for A/B experiments: creating default or request-built experiments, looking them up by
 * id or scene, changing their status, editing their content and publishing them.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestExperiment;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestRegion;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.List;

public interface ExperimentService {
    /**
     * Builds the single default experiment for a region, taking the region's names and creator.
     */
    void createDefaultExpt(AbTestRegion region);

    void createExperiment(AbTestExperiment experiment);

    List<AbTestExperiment> searchAbTestExperiment(List<Long> ids);

    void updateExperimentStatus(List<Long> ids, StatusEnum status);

    void updateExperimentStatus(Long id, StatusEnum status);

    void createExperiment(JSONObject experimentInfo);

    void updateExperiment(JSONObject updateParam);

    List<AbTestExperiment> findBySceneName(String sceneName);


    /**
     * Reports success or failure through InvokeRet instead of throwing.
     */
    InvokeRet publish(JSONObject jsonParam);
}
