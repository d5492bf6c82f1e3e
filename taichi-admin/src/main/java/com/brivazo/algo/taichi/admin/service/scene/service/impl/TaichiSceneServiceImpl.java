/*
 * Scene service backed by TaichiSceneRepository and the publishing StateMachine. Reads and saves
 * go straight to the repository. Status changes use its bulk update with an epoch-seconds
 * timestamp. Publish turns a JSON request into a PublishContext for business "scene" and hands it,
 * with the requested status and action, to the state machine.
 */
package com.brivazo.algo.taichi.admin.service.scene.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.StateMachine;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.scene.entity.TaichiScene;
import com.brivazo.algo.taichi.admin.service.scene.repository.TaichiSceneRepository;
import com.brivazo.algo.taichi.admin.service.scene.service.TaichiSceneService;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaichiSceneServiceImpl implements TaichiSceneService {

    @Autowired
    private StateMachine stateMachine;

    @Autowired
    private TaichiSceneRepository taichiSceneRepository;

    @Override
    public List<TaichiScene> searchTaichiScene(List<Integer> ids) {
        return taichiSceneRepository.findAllById(ids);
    }

    @Override
    public List<String> searchTaichiSceneNames(List<Integer> ids) {
        List<String> ret = new ArrayList<>();
        List<TaichiScene> taichiScenes = taichiSceneRepository.findAllById(ids);
        // Returns an empty list, never null, when no ids match; names follow the order that
        // findAllById returns.
        if (CollectionUtils.isNotEmpty(taichiScenes)) {
            ret = taichiScenes.stream().map(TaichiScene::getName).collect(Collectors.toList());
        }
        return ret;
    }

    @Override
    public void updateTaichiSceneStatus(List<Integer> ids, StatusEnum statusEnum) {
        // Update time in seconds: epoch milliseconds divided by 1000, cast to int.
        taichiSceneRepository.updateStatus(statusEnum.getValue(), (int) (System.currentTimeMillis() / 1000), ids);
    }

    @Override
    public void updateTaichiSceneStatus(Integer id, StatusEnum statusEnum) {
        // Wraps the id so single and bulk updates share one query.
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        updateTaichiSceneStatus(ids, statusEnum);
    }

    @Override
    public List<TaichiScene> getAllTaichiScene() {
        return taichiSceneRepository.findAll();
    }

    @Override
    public void updateTaichiScene(TaichiScene taichiScene) {
        taichiSceneRepository.save(taichiScene);
    }

    @Override
    public InvokeRet publish(JSONObject param) {
        String status = param.getString("status");
        String action = param.getString("action");
        JSONArray idArray = param.getJSONArray("ids");

        List<Long> ids = new ArrayList<>();
        // Each JSON element is read as a Long; a request of [3, 7] yields ids 3 and 7.
        for (int i = 0; i < idArray.size(); i++) {
            ids.add(idArray.getLong(i));
        }

        String comment = param.getString("comment");
        // Empty ids are rejected here, before a context is built, with a failure result instead of
        // an exception.
        if (CollectionUtils.isEmpty(ids)) {
            return new InvokeRet(false, "发布失败。ids is empty");
        }
        try {
            PublishContext publishContext = new PublishContext().setBusiness("scene").setIds(ids).setComment(comment);
            // Any exception raised while handling the event is caught below and turned into a
            // failed InvokeRet with its message appended.
            stateMachine.handleEventWithState(status, action, publishContext);
            return new InvokeRet(true, "success");
        } catch (Exception e) {
            return new InvokeRet(false, "发布失败。" + e.getMessage());
        }
    }
}
