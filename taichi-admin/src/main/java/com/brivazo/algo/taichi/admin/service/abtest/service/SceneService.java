/*
 * Contract for A/B scenes: creating a scene from JSON, looking scenes up by id, changing their
 * status singly or in bulk, and publishing with an InvokeRet result.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestScene;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.List;

public interface SceneService {
    void createScene(JSONObject jsonParam);

    List<AbTestScene> searchAbTestScene(List<Integer> ids);

    void updateSceneStatus(List<Integer> ids, StatusEnum status);

    void updateSceneStatus(Integer id, StatusEnum status);

    InvokeRet publish(JSONObject jsonParam);
}
