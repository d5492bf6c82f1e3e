/*
 * Creates A/B test scenes and keeps their status up to date. createScene builds a scene from
 * request JSON with EDIT status and empty config strings, then saves it. It then pushes the scene
 * through the scene publish action's pre and online steps and asks the region service for a
 * default region. deploy and buildScenePublishContext give that publish step its input. Status
 * updates write the new value together with an update time in epoch seconds, and lookups go
 * straight to the repository.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestScene;
import com.brivazo.algo.taichi.admin.service.abtest.repository.AbSceneRepository;
import com.brivazo.algo.taichi.admin.service.abtest.service.RegionService;
import com.brivazo.algo.taichi.admin.service.abtest.service.SceneService;
import com.brivazo.algo.taichi.admin.service.abtest.service.publish.AbScenePublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SceneServiceImpl implements SceneService {

    @Autowired
    private AbSceneRepository abSceneRepository;

    @Autowired
    private RegionService regionService;

    @Autowired
    private AbScenePublishAction abScenePublishAction;

    @Override
    public void createScene(JSONObject createParam) {
        AbTestScene scene = new AbTestScene();
        scene.setName(createParam.getString("name"));
        scene.setGroupName(createParam.getString("groupName"));
        scene.setDescription(createParam.getString("desc"));
        // Both config fields start as empty strings, not null, so the publish string is built from
        // a scene with no config yet.
        scene.setConfig("");
        scene.setRegionSegmentationConfig("");
        scene.setStatus(StatusEnum.EDIT.getValue());
        scene.setCreater(createParam.getString("creater"));
        // getInteger returns an Integer, so a missing segmentationType throws NullPointerException
        // on unboxing, as a missing segmentationConfig does; both before the scene is saved.
        int segmentationType = createParam.getInteger("segmentationType");
        String segmentationConfig = createParam.getJSONObject("segmentationConfig").toString();

        // This must come before deploy: buildScenePublishContext reads scene.getId(), and the
        // publish action reloads the scene by that id, so the row has to be saved and flushed
        // first.
        abSceneRepository.saveAndFlush(scene);

        // Because pre and online run back to back, the scene moves from EDIT to PRE to ONLINE
        // inside this one call, before its default region exists.
        deploy(scene);

        // default region
        regionService.createDefaultAbRegion(scene, segmentationType, segmentationConfig);
    }

    /**
     * Calls the publish action directly, bypassing StateMachine and its status checks, and skips
     * the before, evaluate and after steps.
     */
    public void deploy(AbTestScene scene) {
        PublishContext scenePublishContext = buildScenePublishContext(scene);
        abScenePublishAction.pre(scenePublishContext);
        abScenePublishAction.online(scenePublishContext);
    }

    public PublishContext buildScenePublishContext(AbTestScene scene) {
        PublishContext publishContext = new PublishContext();
        List<Long> ids = new ArrayList<>();
        // The context always carries exactly one id, the saved scene's, widened to Long.
        ids.add(Long.valueOf(scene.getId()));
        publishContext.setIds(ids);
        // "abtestScene" is the key PublishActionProvider maps to AbScenePublishAction, so any
        // later dispatch through the provider reaches the same action.
        publishContext.setBusiness("abtestScene");
        publishContext.setComment("inited");
        publishContext.setUserName(scene.getCreater());
        return publishContext;
    }


    @Override
    public List<AbTestScene> searchAbTestScene(List<Integer> ids) {
        return abSceneRepository.findAllById(ids);
    }

    @Override
    public void updateSceneStatus(List<Integer> ids, StatusEnum statusEnum) {
        // Whole seconds since the epoch, truncated to int; for example 1,700,000,000,123 ms
        // becomes 1,700,000,000.
        int updated = (int) (System.currentTimeMillis() / 1000);
        abSceneRepository.updateStatus(statusEnum.getValue(), updated, ids);
    }

    @Override
    public void updateSceneStatus(Integer id, StatusEnum statusEnum) {
        // Wraps the single id in a one-element list so both overloads share one repository update.
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        updateSceneStatus(ids, statusEnum);
    }

    @Override
    public InvokeRet publish(JSONObject publishParam) {
        String status = publishParam.getString("status");
        String action = publishParam.getString("action");
        List<String> names = (List<String>) publishParam.get("names");
        String comment = publishParam.getString("comment");

        return null;
    }

}
