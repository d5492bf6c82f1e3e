/*
 * Creates A/B regions and manages their status. Both creation paths go through
 * createDefaultAbRegion, which persists the region with saveAndFlush and publishes it right away
 * through AbRegionPublishAction's pre and online steps. It then asks ExperimentService for the
 * region's default experiment. Status changes use a JPQL bulk update stamped with epoch seconds.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestRegion;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestScene;
import com.brivazo.algo.taichi.admin.service.abtest.repository.AbRegionRepository;
import com.brivazo.algo.taichi.admin.service.abtest.service.ExperimentService;
import com.brivazo.algo.taichi.admin.service.abtest.service.RegionService;
import com.brivazo.algo.taichi.admin.service.abtest.service.publish.AbRegionPublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegionServiceImpl implements RegionService {
    @Autowired
    private AbRegionRepository abRegionRepository;
    @Autowired
    private ExperimentService experimentService;
    @Autowired
    private AbRegionPublishAction abRegionPublishAction;

    @Override
    public void createDefaultAbRegion(AbTestScene abTestScene, int segmentationType, String segmentationConfig) {
        // Naming example: scene 'home' gives region 'home_defRegion', and its default experiment
        // then becomes 'home_defRegion_default'.
        AbTestRegion abTestRegion = new AbTestRegion();
        abTestRegion.setName(String.format("%s_defRegion", abTestScene.getName()));
        abTestRegion.setSceneName(abTestScene.getName());
        abTestRegion.setGroupName(abTestScene.getGroupName());
        abTestRegion.setRegionRule("");
        abTestRegion.setDescription("default ab region");
        abTestRegion.setSegmentationType(segmentationType);
        abTestRegion.setSegmentationConfig(segmentationConfig);
        abTestRegion.setIsDefault(1);
        abTestRegion.setCreater(abTestScene.getCreater());
        abTestRegion.setStatus(StatusEnum.EDIT.getValue());

        createDefaultAbRegion(abTestRegion);
    }

    @Override
    public void createDefaultAbRegion(AbTestRegion abTestRegion) {
        // Saving must come before deploy, because buildRegionPublishContext reads the id that
        // saving assigns; with a null id, unboxing in Long.valueOf throws.
        abRegionRepository.saveAndFlush(abTestRegion);
        deploy(abTestRegion); //region publish
        // The default experiment is created after publishing and copies this region's name, scene,
        // group and creator.
        experimentService.createDefaultExpt(abTestRegion);
    }

    @Override
    public List<AbTestRegion> searchAbTestRegion(List<Integer> ids) {
        return abRegionRepository.findAllById(ids);
    }

    @Override
    public void createAbRegion(JSONObject createParam) {
        AbTestRegion abTestRegion = new AbTestRegion();
        abTestRegion.setName(createParam.getString("name"));
        abTestRegion.setSceneName(createParam.getString("sceneName"));
        abTestRegion.setGroupName(createParam.getString("groupName"));
        abTestRegion.setRegionRule(createParam.getString("regionRule"));
        abTestRegion.setDescription(createParam.getString("desc"));
        // A missing segmentationType gives a null Integer.
        abTestRegion.setSegmentationType(createParam.getInteger("segmentationType"));
        // segmentationConfig must be a JSON object in the request and is stored as its serialised
        // string. If the key is missing, getJSONObject returns null and toString throws.
        abTestRegion.setSegmentationConfig(createParam.getJSONObject("segmentationConfig").toString());
        abTestRegion.setIsDefault(0);
        abTestRegion.setCreater(createParam.getString("creater"));
        abTestRegion.setStatus(StatusEnum.EDIT.getValue());

        // Even with isDefault 0, this path also gives the region a default experiment via
        // createDefaultAbRegion.
        createDefaultAbRegion(abTestRegion);
        deploy(abTestRegion);
    }

    /**
     * Publishes one region directly through the publish action, without the state machine. pre
     * runs before online on the same context.
     */
    public void deploy(AbTestRegion abTestRegion) {
        PublishContext regionPublishContext = buildRegionPublishContext(abTestRegion);
        abRegionPublishAction.pre(regionPublishContext);
        abRegionPublishAction.online(regionPublishContext);
    }

    /**
     * The context carries only this region's Integer id widened to Long, the business key
     * 'abtestRegion', the fixed comment 'inited' and the region's creator as the user name.
     */
    public PublishContext buildRegionPublishContext(AbTestRegion region) {
        PublishContext publishContext = new PublishContext();

        List<Long> ids = new ArrayList<>();
        ids.add(Long.valueOf(region.getId()));

        publishContext.setIds(ids);
        publishContext.setBusiness("abtestRegion");
        publishContext.setComment("inited");
        publishContext.setUserName(region.getCreater());

        return publishContext;
    }

    @Override
    public void updateRegionStatus(List<Integer> ids, StatusEnum statusEnum) {
        // The timestamp is Unix seconds cast to int to match the query's int updated parameter.
        abRegionRepository.updateStatus(statusEnum.getValue(), (int) (System.currentTimeMillis() / 1000), ids);
    }

    @Override
    public void updateRegionStatus(Integer id, StatusEnum status) {
        // Wraps the single id so that both overloads share one update query.
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        updateRegionStatus(ids, status);
    }
}
