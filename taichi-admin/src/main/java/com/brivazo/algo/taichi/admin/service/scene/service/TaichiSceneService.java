/*
 * Contract for scene lookup, status change, saving and publishing; ScenePublishAction uses it to
 * load and mark scenes.
 */
package com.brivazo.algo.taichi.admin.service.scene.service;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.scene.entity.TaichiScene;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.List;

public interface TaichiSceneService {

    List<TaichiScene> searchTaichiScene(List<Integer> ids);

    List<String> searchTaichiSceneNames(List<Integer> ids);

    void updateTaichiSceneStatus(List<Integer> ids, StatusEnum statusEnum);

    void updateTaichiSceneStatus(Integer id, StatusEnum statusEnum);

    List<TaichiScene> getAllTaichiScene();

    void updateTaichiScene(TaichiScene taichiScene);

    /**
     * Takes a JSON request with status, action, ids and comment, and reports the outcome as an
     * InvokeRet rather than throwing.
     */
    InvokeRet publish(JSONObject jsonObject);
}
