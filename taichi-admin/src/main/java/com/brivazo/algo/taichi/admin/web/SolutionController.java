/*
 * Serves HTTP endpoints under /api/solution for listing, saving and publishing TaichiSolution
 * records through TaichiSolutionService. Saves map the JSON body onto the entity and stamp it
 * before handing it over. List responses add a formatted time field to each row, and publish
 * checks the id list before delegating. Responses use status 0 for success and -1 for failure.
 */
package com.brivazo.algo.taichi.admin.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.solution.entity.TaichiSolution;
import com.brivazo.algo.taichi.admin.service.solution.service.TaichiSolutionService;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/solution")
public class SolutionController {

    private static final Logger log = LoggerFactory.getLogger(SolutionController.class);

    @Autowired
    private TaichiSolutionService taichiSolutionService;
    /**
     * Pairs JSON row i with entity i, relying on toJSON keeping list order, and adds updatedText
     * from DateTimeUtil.standardFormat of the updated value.
     */
    private JSONArray formatList(List<TaichiSolution> taichiSolutions){
        JSONArray rows = (JSONArray)JSONArray.toJSON(taichiSolutions);
        for (int i = 0; i < rows.size(); ++i){
            TaichiSolution taichiSolution = taichiSolutions.get(i);
            rows.getJSONObject(i).put(
                    "updatedText",
                    DateTimeUtil.standardFormat(taichiSolution.getUpdated())
            );
        }
        return rows;
    }

    /**
     * The count is the full list size and matches rows, since nothing is paged or filtered.
     */
    @GetMapping("/getAll")
    @ResponseBody
    public AmisResponse getAll(){
        AmisResponse amisResponse = new AmisResponse();
        List<TaichiSolution> taichiSolutions = taichiSolutionService.getAllTaichiSolution();

        JSONObject data = new JSONObject();
        data.put("count",taichiSolutions.size());
        data.put("rows",formatList(taichiSolutions));
        amisResponse.setStatus(0);
        amisResponse.setMsg("success");
        amisResponse.setData(data);
        return amisResponse;
    }

    /**
     * Uses the same updateTaichiSolution call as update. The body is mapped onto TaichiSolution,
     * updated becomes the current epoch time in seconds (1700000000123 ms gives 1700000000), and
     * status is forced to EDIT whatever the client sent.
     */
    @PostMapping("/add")
    @ResponseBody
    public AmisResponse add(@RequestBody JSONObject param){
        TaichiSolution taichiSolution = JSONObject.parseObject(
                param.toJSONString(),
                TaichiSolution.class
        );
        taichiSolution.setUpdated((int)(System.currentTimeMillis()/1000L));
        taichiSolution.setStatus(StatusEnum.EDIT.getValue());
        taichiSolutionService.updateTaichiSolution(taichiSolution);
        return new AmisResponse(0, "success");
    }

    /**
     * Performs the same steps as add, so the two endpoints differ only in their path.
     */
    @PostMapping("/update")
    @ResponseBody
    public AmisResponse update(@RequestBody JSONObject param){
        TaichiSolution taichiSolution = JSONObject.parseObject(
                param.toJSONString(),
                TaichiSolution.class
        );
        taichiSolution.setUpdated((int)(System.currentTimeMillis()/1000L));
        taichiSolution.setStatus(StatusEnum.EDIT.getValue());
        taichiSolutionService.updateTaichiSolution(taichiSolution);
        return new AmisResponse(0, "success");
    }
    
    /**
     * A missing or empty "ids" list returns status -1 without calling the service. Otherwise the
     * whole body is passed on, and InvokeRet success maps to 0 and failure to -1, with the
     * service's message either way.
     */
    @PostMapping("/publish")
    @ResponseBody
    public AmisResponse publish(@RequestBody JSONObject param){
        List<Long> ids = (List) param.get("ids");
        if (CollectionUtils.isEmpty(ids)) {
            return new AmisResponse(-1,"ids is empty");
        }
        InvokeRet invokeRet = taichiSolutionService.publish(param);
        int status = invokeRet.isSuccess() ? 0 : -1;
        return new AmisResponse(status, invokeRet.getMsg());
    }
}
