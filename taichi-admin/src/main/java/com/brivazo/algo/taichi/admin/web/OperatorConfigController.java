/*
 * REST endpoints under /api/operatorConfig that list, save and publish operator configurations,
 * answering in AmisResponse form with status 0 for success. Saves parse the JSON body into a
 * TaichiOperatorConfig, stamp updated with the current Unix seconds and reset status to EDIT
 * before calling the service. Publishing builds a PublishContext tagged "operatorConfig" and
 * passes it, with the status and action sent by the client, to the shared StateMachine, which
 * decides the transition.
 */
package com.brivazo.algo.taichi.admin.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.StateMachine;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperatorConfig;
import com.brivazo.algo.taichi.admin.service.operator.service.TaichiOperatorConfigService;
import com.brivazo.algo.taichi.admin.util.DateTimeUtil;
import com.brivazo.algo.taichi.common.domain.AmisResponse;

import java.util.ArrayList;
import java.util.List;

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
@RequestMapping("/api/operatorConfig")
public class OperatorConfigController {
    private static final Logger log = LoggerFactory.getLogger(OperatorConfigController.class);

    @Autowired
    private TaichiOperatorConfigService taichiOperatorConfigService;

    @Autowired
    private StateMachine stateMachine;

    @PostMapping("/publish")
    public AmisResponse publish(@RequestBody JSONObject param) {

        String status = param.getString("status");
        String action = param.getString("action");
        // ids, status, action and comment come straight from the body. Each ids element is read as
        // Long, and no empty check is made before the state machine call.
        JSONArray idArray = param.getJSONArray("ids");

        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < idArray.size(); i++) {
            ids.add(idArray.getLong(i));
        }

        String comment = param.getString("comment");

        try {
            // 创建发布上下文
            PublishContext publishContext = new PublishContext()
                    .setBusiness("operatorConfig")
                    .setIds(ids)
                    .setComment(comment);

            // 调用通用发布服务
            stateMachine.handleEventWithState(status, action, publishContext);
            return new AmisResponse(0, "success");
        } catch (Exception e) {
            // Any exception becomes status -1 with its message as msg, so failures show in the
            // response body rather than as an HTTP error.
            return new AmisResponse(-1, e.getMessage());
        }
    }



    @GetMapping("/getAll")
    @ResponseBody
    public AmisResponse getAll(@RequestParam(value = "operatorName", required = true) String operatorName){
        List<TaichiOperatorConfig> taichiOperatorConfigs= taichiOperatorConfigService.getAllTaichiOperatorConfig(operatorName);

        AmisResponse amisResponse=new AmisResponse();
        JSONObject data = new JSONObject();
        data.put("count",taichiOperatorConfigs.size());
        data.put("rows",formatList(taichiOperatorConfigs));
        amisResponse.setStatus(0);
        amisResponse.setMsg("success");
        amisResponse.setData(data);

        return amisResponse;
    }

    public JSONArray formatList(List<TaichiOperatorConfig> taichiOperatorConfigs) {
        // toJSON keeps list order, so row i matches entity i. Each row gains updatedText, so
        // updated 0 shows as "1970-01-01 08:00:00" at UTC+08:00.
        JSONArray rows = (JSONArray) JSONArray.toJSON(taichiOperatorConfigs);
        for (int i = 0; i < rows.size(); i++) {
            TaichiOperatorConfig taichiOperatorConfig = taichiOperatorConfigs.get(i);
            rows.getJSONObject(i).put("updatedText", DateTimeUtil.standardFormat(taichiOperatorConfig.getUpdated()));
        }
        return rows;
    }

    @PostMapping("/update")
    @ResponseBody
    public AmisResponse update(@RequestBody JSONObject param){
        TaichiOperatorConfig taichiOperatorConfig= JSONObject.parseObject(param.toJSONString(),TaichiOperatorConfig.class);
        taichiOperatorConfig.setUpdated((int) (System.currentTimeMillis()/1000));
        // Any status sent in the body is overwritten with EDIT, so every save leaves the record in
        // the EDIT state whatever the client sent.
        taichiOperatorConfig.setStatus(StatusEnum.EDIT.getValue());
        taichiOperatorConfigService.updateOperatorConfig(taichiOperatorConfig);
        return new AmisResponse(0,"success");
    }

    @PostMapping("/add")
    @ResponseBody
    public AmisResponse add(@RequestBody JSONObject param){
        // Same steps and same service call as update; the endpoint differs only by its path.
        TaichiOperatorConfig taichiOperatorConfig= JSONObject.parseObject(param.toJSONString(),TaichiOperatorConfig.class);
        taichiOperatorConfig.setUpdated((int) (System.currentTimeMillis()/1000));
        taichiOperatorConfig.setStatus(StatusEnum.EDIT.getValue());
        taichiOperatorConfigService.updateOperatorConfig(taichiOperatorConfig);
        return new AmisResponse(0,"success");
    }

}
