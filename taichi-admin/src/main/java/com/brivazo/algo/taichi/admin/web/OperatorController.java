/*
 * REST endpoints under /api/operator that list, save and publish operators, replying with
 * AmisResponse where status 0 means success. Saves map the JSON body onto TaichiOperator, set
 * updated to the current Unix seconds and status to EDIT, then call updateOperator. Publishing
 * wraps the ids and comment in a PublishContext tagged "operator" and lets the shared StateMachine
 * act on the given status and action.
 */
package com.brivazo.algo.taichi.admin.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.StateMachine;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperator;
import com.brivazo.algo.taichi.admin.service.operator.service.TaichiOperatorService;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/operator")
public class OperatorController {

    private static final Logger log = LoggerFactory.getLogger(OperatorController.class);

    @Autowired
    private TaichiOperatorService taichiOperatorService;

    @Autowired
    private StateMachine stateMachine;

    @PostMapping("/publish")
    @ResponseBody
    public AmisResponse publish(@RequestBody JSONObject param) {

        String status = param.getString("status");
        String action = param.getString("action");
        // The body is expected to carry status, action, an ids array and comment. ids are read as
        // Long and passed on even if the array is empty.
        JSONArray idArray = param.getJSONArray("ids");

        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < idArray.size(); i++) {
            ids.add(idArray.getLong(i));
        }

        String comment = param.getString("comment");
        try {
            // 创建发布上下文
            PublishContext publishContext = new PublishContext()
                    .setBusiness("operator")
                    .setIds(ids)
                    .setComment(comment);

            // 调用通用发布服务
            stateMachine.handleEventWithState(status, action, publishContext);
            return new AmisResponse(0, "success");
        } catch (Exception e) {
            // Failures are reported in the body as status -1 with the exception message and are
            // not rethrown.
            return new AmisResponse(-1, e.getMessage());
        }

    }


    @GetMapping("/getAll")
    @ResponseBody
    public AmisResponse getAll(){
        // Lists every operator without filtering; count in data is the full list size.
        List<TaichiOperator> ret= taichiOperatorService.getAllTaichiOperator();

        AmisResponse amisResponse=new AmisResponse();
        JSONObject data = new JSONObject();
        data.put("count",ret.size());
        data.put("rows",formatList(ret));
        amisResponse.setStatus(0);
        amisResponse.setMsg("success");
        amisResponse.setData(data);

        return amisResponse;
    }
    public JSONArray formatList(List<TaichiOperator> taichiOperators) {
        // Rows come from toJSON in list order, so index i pairs each row with its entity to add
        // updatedText, a UTC+08:00 "yyyy-MM-dd HH:mm:ss" rendering of the updated seconds.
        JSONArray rows = (JSONArray) JSONArray.toJSON(taichiOperators);
        for (int i = 0; i < rows.size(); i++) {
            TaichiOperator taichiOperator = taichiOperators.get(i);
            rows.getJSONObject(i).put("updatedText", DateTimeUtil.standardFormat(taichiOperator.getUpdated()));
        }
        return rows;
    }

    @PostMapping("/update")
    @ResponseBody
    public AmisResponse update(@RequestBody JSONObject param){
        TaichiOperator taichiOperator= JSONObject.parseObject(param.toJSONString(),TaichiOperator.class);
        // updated is stored as int seconds since the epoch, which is the unit standardFormat
        // expects when the list is shown.
        taichiOperator.setUpdated((int) (System.currentTimeMillis()/1000));
        // Whatever status the client sends is replaced by EDIT.
        taichiOperator.setStatus(StatusEnum.EDIT.getValue());
        taichiOperatorService.updateOperator(taichiOperator);
        return new AmisResponse(0,"success");
    }

    @PostMapping("/add")
    @ResponseBody
    public AmisResponse add(@RequestBody JSONObject param){
        // Identical to update, including the EDIT status and the call to updateOperator.
        TaichiOperator taichiOperator= JSONObject.parseObject(param.toJSONString(),TaichiOperator.class);
        taichiOperator.setUpdated((int) (System.currentTimeMillis()/1000));
        taichiOperator.setStatus(StatusEnum.EDIT.getValue());
        taichiOperatorService.updateOperator(taichiOperator);
        return new AmisResponse(0,"success");
    }

}
