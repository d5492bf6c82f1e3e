/*
 * Operator that finishes a request: it takes the ranked list stored under input, keeps the first
 * rows entries given by the request parameters and sets them as the result's data. In debug mode
 * it also attaches the collected debug info and replaces the data with documents completed by
 * DebugCompleteTool.
 */
package com.brivazo.algo.taichi.sdk.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.algo.taichi.sdk.util.DebugCompleteTool;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ResultOperator extends CommonOperatorSync {

    public String input;

    public ResultOperator(String input) {
        this.input = input;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> result = taichiContext.getOperatorParam(input);
        // The rows value from these params caps the page. With rows 10 and 25 items the first 10
        // are kept; with 4 items all 4 are kept. The kept list is a subList view backed by the
        // input list.
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        // 处理分页
        List<Map<String, Object>> datas = result.subList(0, Math.min(taichiParam.getRows(), result.size()));

        TaichiResult taichiResult = taichiContext.getTaichiResult();
        taichiResult.setData(datas);
        // The request params are recorded before debugInfoAsMap is called, so they appear in the
        // debug map set on the result.
        if(taichiContext.isDebugMode()) {
            taichiContext.debugInfo("_request_params_",taichiContext.getTaichiParam());
            taichiResult.setDebug(taichiContext.debugInfoAsMap());
            // 仅在debug模式下补全doc信息
            taichiResult.setData(DebugCompleteTool.itemComplete4Debug(taichiContext, datas));
        }

    }

    private static List<Map<String, Object>> assembleImage(List<Map<String, Object>> datas) {
        if (CollectionUtils.isEmpty(datas) || !datas.get(0).containsKey("tradeItemId")) {
            return datas;
        }

        List<Object> tradeItemId = datas.stream().
                map(data->data.get("tradeItemId")).collect(Collectors.toList());

        //todo  查图片中心,并将图片等字段塞到datas中


        return null;
    }

}
