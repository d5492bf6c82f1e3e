/*
 * Serves HTTP endpoints under /api/scene for listing, saving and publishing scenes, and for
 * listing, creating, editing and publishing experiments tied to a scene by its name. Request
 * bodies arrive as JSON. They are either mapped onto a TaichiScene or copied field by field into
 * new JSON parameter objects, then handed to TaichiSceneService, SceneService or
 * ExperimentService. List endpoints return a count and rows, where rows are the serialized
 * entities plus derived display text. Responses carry status 0 for success or -1 for failure,
 * together with a message.
 */
package com.brivazo.algo.taichi.admin.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestExperiment;
import com.brivazo.algo.taichi.admin.service.abtest.service.ExperimentService;
import com.brivazo.algo.taichi.admin.service.abtest.service.SceneService;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.scene.entity.TaichiScene;
import com.brivazo.algo.taichi.admin.service.scene.service.TaichiSceneService;
import com.brivazo.algo.taichi.admin.util.DateTimeUtil;
import com.brivazo.algo.taichi.common.domain.AmisResponse;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/scene")
public class SceneController {

    private static final Logger log = LoggerFactory.getLogger(SceneController.class);

    @Autowired
    private TaichiSceneService taichiSceneService;
    @Autowired
    private SceneService sceneService;
    @Autowired
    private ExperimentService experimentService;

    /**
     * Rejects a missing or empty "ids" list with status -1 before the service is called. Otherwise
     * the whole request body, not just ids, goes to the service, and the InvokeRet success flag
     * becomes status 0 or -1 alongside the service's message.
     */
    @PostMapping("/publish")
    @ResponseBody
    public AmisResponse publish(@RequestBody JSONObject param){
        // The unchecked cast only lets the emptiness test run; element types are not checked at
        // this point.
        List<Long> ids = (List) param.get("ids");
        if (CollectionUtils.isEmpty(ids)) {
            return new AmisResponse(-1,"ids is empty");
        }
        InvokeRet invokeRet = taichiSceneService.publish(param);
        int status = invokeRet.isSuccess() ? 0 : -1;
        return new AmisResponse(status, invokeRet.getMsg());
    }

    /**
     * The count is the size of the full list, so it always equals the number of rows because
     * nothing is paged or filtered.
     */
    @GetMapping("/getAll")
    @ResponseBody
    public AmisResponse getAll(){
        AmisResponse amisResponse = new AmisResponse();
        List<TaichiScene> taichiScenes = taichiSceneService.getAllTaichiScene();

        JSONObject data = new JSONObject();
        data.put("count",taichiScenes.size());
        data.put("rows",formatList(taichiScenes));
        amisResponse.setStatus(0);
        amisResponse.setMsg("success");
        amisResponse.setData(data);
        return amisResponse;
    }

    /**
     * Pairs JSON row i with entity i, relying on toJSON keeping list order, and adds two display
     * fields. A segmentationType of 0 gives "hash", and any other value, such as 1, gives "uuid".
     * The updatedText field is the stored updated value passed through
     * DateTimeUtil.standardFormat.
     */
    public JSONArray formatList(List<TaichiScene> taichiScenes){
        JSONArray rows = (JSONArray)JSONArray.toJSON(taichiScenes);
        for (int i = 0; i < rows.size(); ++i){
            TaichiScene taichiScene = taichiScenes.get(i);
            rows.getJSONObject(i).put(
                    "segmentationTypeText",
                    taichiScene.getSegmentationType() == 0 ? "hash" : "uuid"
            );
            rows.getJSONObject(i).put(
                    "updatedText",
                    DateTimeUtil.standardFormat(taichiScene.getUpdated())
            );
        }
        return rows;
    }

    /**
     * Maps the body onto TaichiScene, then overwrites updated with the current time in whole
     * seconds and sets status to the EDIT value, whatever the client sent. For example,
     * 1700000000123 ms becomes 1700000000.
     */
    @PostMapping("/update")
    @ResponseBody
    public AmisResponse update(@RequestBody JSONObject param){
        TaichiScene taichiScene = JSONObject.parseObject(param.toJSONString(), TaichiScene.class);
        taichiScene.setUpdated((int)(System.currentTimeMillis()/1000L));
        taichiScene.setStatus(StatusEnum.EDIT.getValue());
        taichiSceneService.updateTaichiScene(taichiScene);
        return new AmisResponse(0, "success");
    }

    /**
     * Saves the scene the same way update does, then creates a matching scene through SceneService
     * from the saved fields. Because the save runs first, a save that throws means no SceneService
     * scene is created.
     */
    @PostMapping("/add")
    @ResponseBody
    public AmisResponse add(@RequestBody JSONObject param){
        TaichiScene taichiScene = JSONObject.parseObject(param.toJSONString(), TaichiScene.class);
        taichiScene.setUpdated((int)(System.currentTimeMillis()/1000L));
        taichiScene.setStatus(StatusEnum.EDIT.getValue());
        taichiSceneService.updateTaichiScene(taichiScene);
        /*创建抽象场景*/
        sceneService.createScene(buildAbTestScene(taichiScene));

        return new AmisResponse(0, "success");
    }

    /**
     * Copies the name, the description (as "desc"), creater and the segmentation settings into the
     * JSON shape that SceneService.createScene receives, always under group "taichi".
     */
    public JSONObject buildAbTestScene(TaichiScene taichiScene){
        JSONObject ret = new JSONObject();
        ret.put("name", taichiScene.getName());
        ret.put("groupName", "taichi");
        ret.put("desc", taichiScene.getDescription());
        ret.put("creater", taichiScene.getCreater());
        ret.put("segmentationType", taichiScene.getSegmentationType());
        ret.put("segmentationConfig", taichiScene.getSegmentationConfig());
        return ret;
    }

    /**
     * Because sceneName is required, Spring rejects a request without it before this method runs.
     * The response has the same count/rows shape as getAll.
     */
    @GetMapping("/listExpt")
    @ResponseBody
    public AmisResponse listExpt(@RequestParam(value = "sceneName", required = true) String sceneName){
        List<AbTestExperiment> experiments = experimentService.findBySceneName(sceneName);
        AmisResponse amisResponse = new AmisResponse();
        JSONObject data = new JSONObject();
        data.put("count",experiments.size());
        data.put("rows",formatExptList(experiments));
        amisResponse.setStatus(0);
        amisResponse.setMsg("success");
        amisResponse.setData(data);
        return amisResponse;
    }

    /**
     * Uses the same index pairing as formatList but adds only updatedText.
     */
    public JSONArray formatExptList(List<AbTestExperiment> experiments){
        JSONArray rows = (JSONArray)JSONArray.toJSON(experiments);
        for (int i = 0; i < rows.size(); ++i){
            AbTestExperiment abTestExperiment = experiments.get(i);
            rows.getJSONObject(i).put(
                    "updatedText",
                    DateTimeUtil.standardFormat(abTestExperiment.getUpdated())
            );
        }
        return rows;
    }

    /**
     * Builds the experiment parameters from selected body fields, so any other fields are dropped.
     * The region name is derived from the scene name: sceneName "home" gives regionName
     * "home_defRegion", and an absent sceneName is rendered by String.format as "null_defRegion".
     */
    @PostMapping("/addExpt")
    @ResponseBody
    public AmisResponse addExpt(@RequestBody JSONObject param){
        String name = param.getString("name");
        String sceneName = param.getString("sceneName");
        JSONObject createParam = new JSONObject();
        createParam.put("name",name);
        createParam.put("regionName", String.format("%s_defRegion", sceneName));
        createParam.put("sceneName",sceneName);
        createParam.put("groupName","taichi");
        createParam.put("description",param.getString("description"));
        createParam.put("segmentationRule",param.getString("segmentationRule"));
        createParam.put("config",param.getString("config"));
        createParam.put("creater",param.getString("creater"));
        experimentService.createExperiment(createParam);
        return new AmisResponse(0, "success");
    }

    /**
     * Only id, description, segmentationRule, config and creater are forwarded, so name and scene
     * cannot be changed here. A missing id becomes 0 through getLongValue.
     */
    @PostMapping("/updateExpt")
    @ResponseBody
    public AmisResponse updateExpt(@RequestBody JSONObject param){
        JSONObject updateParam = new JSONObject();
        updateParam.put("id",param.getLongValue("id"));
        updateParam.put("description",param.getString("description"));
        updateParam.put("segmentationRule",param.getString("segmentationRule"));
        updateParam.put("config",param.getString("config"));
        updateParam.put("creater",param.getString("creater"));
        experimentService.updateExperiment(updateParam);
        return new AmisResponse(0, "success");
    }

    /**
     * Performs the same ids check and status mapping as publish, but sends the body to
     * ExperimentService.publish.
     */
    @PostMapping("/publishExpt")
    public AmisResponse publishExpt(@RequestBody JSONObject param) {
        List<Long> ids = (List) param.get("ids");
        if (CollectionUtils.isEmpty(ids)) {
            return new AmisResponse(-1,"ids is empty");
        }
        InvokeRet invokeRet = experimentService.publish(param);
        int status = invokeRet.isSuccess() ? 0 : -1;
        return new AmisResponse(status, invokeRet.getMsg());
    }

}
