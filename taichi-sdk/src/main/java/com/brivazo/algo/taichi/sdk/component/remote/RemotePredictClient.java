/*
 * Sends prediction requests to two remote serving endpoints over HTTP and turns their JSON replies
 * into result objects. gpuPredict posts the whole parameter to a fixed URL, while ses3Predict
 * builds a per-model URL and posts only the request part. The timeout variant of ses3Predict
 * reports failure through status and errorInfo in the response header instead of throwing. Both
 * URLs are read from configuration once, when the lazily created singleton is built.
 */
package com.brivazo.algo.taichi.sdk.component.remote;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.sdk.entity.PredictParam;
import com.brivazo.algo.taichi.sdk.entity.PredictResult;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictParam;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictResult;
import com.brivazo.algo.taichi.sdk.util.HttpClientUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程预估客户机
 *
 */
public class RemotePredictClient {

    private static final Logger log = LoggerFactory.getLogger(RemotePredictClient.class);
    private String gpuPredictUrl = ConfigManager.getSystemConfiguration().getString("gpu.predict.url");
    /**
     * Used as a prefix: the model name and /prediction are appended to it for each call.
     */
    private String ses3PredictUrl = ConfigManager.getSystemConfiguration().getString("ses3.predict.url");

    private RemotePredictClient() {

    }

    public static RemotePredictClient getInstance() {
        return PredictServiceInstance.instance;
    }

    /**
     * serving模块预估接口访问服务类
     */
    private static class PredictServiceInstance {
        private static final RemotePredictClient instance = new RemotePredictClient();
    }

    /**
     * No exception is caught here, so any exception thrown while posting or parsing reaches the
     * caller.
     */
    public PredictResult gpuPredict(PredictParam param) {
        String url = gpuPredictUrl;
        String paramString = JSONObject.toJSONString(param);
        String response = HttpClientUtil.sendPost(url, paramString);
        return JSONObject.parseObject(response, PredictResult.class);
    }

    @Deprecated
    public Ses3PredictResult ses3Predict(Ses3PredictParam param) {
        // A missing parameter or an empty model name returns a result whose response holds only
        // msg "modelName is empty". No request is sent.
        if (param == null || StringUtils.isEmpty(param.getModelName())) {
            Ses3PredictResult result = new Ses3PredictResult();
            JSONObject response = new JSONObject();
            response.put("msg", "modelName is empty");
            result.setResponse(response);
            return result;
        }

        // With base URL B and model m, the request goes to B/m/prediction.
        String url = String.format("%s/%s/prediction", ses3PredictUrl, param.getModelName());
        String paramString = JSONObject.toJSONString(param.getRequest());
        String response = HttpClientUtil.sendPost(url, paramString);
        return JSONObject.parseObject(response, Ses3PredictResult.class);
    }

    /**
     * 带超时的ses调用
     *
     * @param param
     * @param timeoutMs
     * @return
     */
    public Ses3PredictResult ses3Predict(Ses3PredictParam param, int timeoutMs) {
        // Same empty-model short-circuit as the untimed variant. This early result carries no
        // status in its header.
        if (param == null || StringUtils.isEmpty(param.getModelName())) {
            Ses3PredictResult result = new Ses3PredictResult();
            JSONObject response = new JSONObject();
            response.put("msg", "modelName is empty");
            result.setResponse(response);
            return result;
        }

        // Fallback result: if sending or parsing throws, or the body parses to nothing, this empty
        // result is the one that gets marked as failed.
        Ses3PredictResult result = new Ses3PredictResult();
        String url = String.format("%s/%s/prediction", ses3PredictUrl, param.getModelName());
        String paramString = JSONObject.toJSONString(param.getRequest());
        try {
            String response = HttpClientUtil.sendPost(url, paramString, timeoutMs);
            result = ObjectUtils.defaultIfNull(JSONObject.parseObject(response, Ses3PredictResult.class), result);
            // 判断httpRequestSuccess是否为false，如果为false设置status为1
            JSONObject jsonResponse = JSONObject.parseObject(response);
            // Only an explicit false marks failure; when the flag is absent, the parsed result is
            // left unchanged. A failure sets status 1 and copies httpRequestFailedMsg into
            // errorInfo.
            if (jsonResponse.containsKey("httpRequestSuccess") && !jsonResponse.getBoolean("httpRequestSuccess")) {
                result.getResponseHeader().put("status", 1);
                result.getResponseHeader().put("errorInfo", jsonResponse.getString("httpRequestFailedMsg"));
            }
        } catch (Exception e) {
            // Any exception thrown while sending, parsing or reading the flags is reported as
            // status 1, with the exception message as errorInfo.
            result.getResponseHeader().put("status", 1);
            result.getResponseHeader().put("errorInfo", e.getMessage());
        }

        return result;
    }
}
