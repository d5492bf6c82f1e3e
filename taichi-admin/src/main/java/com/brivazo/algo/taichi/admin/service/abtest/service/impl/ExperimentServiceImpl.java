/*
 * Creates, edits, queries and publishes A/B experiments. Both creation paths build an
 * AbTestExperiment in the edit status and persist it through createExperiment(AbTestExperiment),
 * which flushes at once. Status and content changes go through native update queries stamped with
 * the current time in epoch seconds. Publishing packs the request ids and comment into a
 * PublishContext for business 'abtestExpt' and passes it, with the requested status and action, to
 * the shared StateMachine.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestExperiment;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestRegion;
import com.brivazo.algo.taichi.admin.service.abtest.repository.AbExperimentRepository;
import com.brivazo.algo.taichi.admin.service.abtest.service.ExperimentService;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.StateMachine;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExperimentServiceImpl implements ExperimentService {
    @Autowired
    private StateMachine stateMachine;
    @Autowired
    private AbExperimentRepository abExperimentRepository;

    @Override
    public void createDefaultExpt(AbTestRegion abTestRegion) {
        AbTestExperiment experiment = new AbTestExperiment();
        experiment.setName(String.format("%s_default", abTestRegion.getName()));
        experiment.setDescription("default ab experiment");
        experiment.setConfig("");
        experiment.setSegmentationRule("");
        experiment.setRegionName(abTestRegion.getName());
        experiment.setSceneName(abTestRegion.getSceneName());
        experiment.setGroupName(abTestRegion.getGroupName());
        experiment.setStatus(StatusEnum.EDIT.getValue());
        experiment.setIsDefault(1);
        experiment.setCreater(abTestRegion.getCreater());
        createExperiment(experiment);
    }

    @Override
    public void createExperiment(AbTestExperiment abTestExperiment) {
        // saveAndFlush sends the insert to the database immediately rather than waiting for the
        // transaction to commit.
        abExperimentRepository.saveAndFlush(abTestExperiment);
    }

    @Override
    public List<AbTestExperiment> searchAbTestExperiment(List<Long> ids) {
        // Ids that match no row are left out of the result.
        return abExperimentRepository.findAllById(ids);
    }

    @Override
    public void updateExperimentStatus(List<Long> ids, StatusEnum statusEnum) {
        // The timestamp is Unix seconds cast to int to match the query's int updated parameter.
        abExperimentRepository.updateStatus(statusEnum.getValue(), (int) (System.currentTimeMillis() / 1000), ids);
    }

    @Override
    public void updateExperimentStatus(Long id, StatusEnum status) {
        // Wraps the single id so that both overloads share one update query.
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        updateExperimentStatus(ids, status);
    }

    @Override
    public void createExperiment(JSONObject createParam) {
        AbTestExperiment experiment = new AbTestExperiment();
        experiment.setName(createParam.getString("name"));
        experiment.setRegionName(createParam.getString("regionName"));
        experiment.setSceneName(createParam.getString("sceneName"));
        experiment.setGroupName(createParam.getString("groupName"));
        experiment.setDescription(createParam.getString("description"));
        experiment.setSegmentationRule(createParam.getString("segmentationRule"));
        experiment.setConfig(createParam.getString("config"));
        experiment.setCreater(createParam.getString("creater"));
        experiment.setStatus(StatusEnum.EDIT.getValue());

        createExperiment(experiment);
    }


    @Override
    public void updateExperiment(JSONObject updateParam) {
        // Only description, config and segmentationRule can be edited here. A request without an
        // id gives a null Long, and unboxing it into the long parameter throws
        // NullPointerException.
        Long id = updateParam.getLong("id");
        String desc = updateParam.getString("description");
        String config = updateParam.getString("config");
        String segmentationRule = updateParam.getString("segmentationRule");
        abExperimentRepository.updateExperiment(segmentationRule,
                config,
                desc,
                (int) (System.currentTimeMillis() / 1000),
                id);

    }

    @Override
    public List<AbTestExperiment> findBySceneName(String sceneName) {
        // The group name is fixed to 'taichi', so experiments in other groups are never returned.
        return abExperimentRepository.findByGroupNameAndSceneName("taichi",sceneName);
    }


    @Override
    public InvokeRet publish(JSONObject publishParam) {
        String status = publishParam.getString("status");
        String action = publishParam.getString("action");
        JSONArray idArray = publishParam.getJSONArray("ids");
        List<Long> ids = new ArrayList<>();
        // An empty ids array reaches the emptiness check below. A request with no ids key leaves
        // idArray null, so size() throws here, outside the try block.
        for(int i =0 ;i < idArray.size(); i++ ){
            ids.add(idArray.getLong(i));
        }
        String comment = publishParam.getString("comment");

        if (CollectionUtils.isEmpty(ids)) {
            // Returns a failure result instead of throwing when there is nothing to publish.
            return new InvokeRet(false, "发布失败。ids is empty");
        }
        try {
            PublishContext publishContext = new PublishContext()
                    .setBusiness("abtestExpt")
                    .setIds(ids)
                    .setComment(comment);

            // The status and action strings together select the transition. Any exception it
            // throws is caught below, and its message is returned in the failure result.
            stateMachine.handleEventWithState(status, action, publishContext);
            return new InvokeRet(true,"success");
        } catch (Exception e) {
            return new InvokeRet(false, "发布失败。" + e.getMessage());
        }

    }

}
