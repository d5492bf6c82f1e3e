/*
 * Exposes the HTTP API. /api/query and /query run a request through the EndPoint plugin, wait for
 * its result and record per-scene QPS, latency and error metrics. /testquery runs one fixed
 * solution directly, and /status and /_meta report liveness and the loaded models and scene names.
 * query turns every failure into an internal-error result, so the caller always gets a
 * TaichiResult back.
 */
package com.brivazo.algo.taichi.server.server;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;
import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.enums.MetricBizType;
import com.brivazo.algo.taichi.sdk.enums.MetricEnums;
import com.brivazo.algo.taichi.sdk.monitor.AzureMonitor;
import com.brivazo.algo.taichi.server.core.SceneManager;
import com.brivazo.algo.taichi.server.core.SolutionManager;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;
import com.brivazo.algo.taichi.server.infrastructure.EndPoint;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Taichi服务的Restful API接口
 */
@RestController
@RequestMapping
public class TaichiServer {

    private static final Logger log = LoggerFactory.getLogger(TaichiServer.class);

    @Autowired
    private SolutionManager solutionManager;

    @Autowired
    private SceneManager sceneManager;

    @GetMapping("/status")
    public String status() {
        return "SUCCESS";
    }


    /**
     * Blocks the request thread until the dag finishes. Any exception from query0, including a
     * failed future surfacing from get, becomes TaichiResult.internError built from the same start
     * time, and both paths log the parameter and the response as JSON.
     */
    @PostMapping({"/api/query","/query"})
    public @ResponseBody TaichiResult query(@RequestBody TaichiParam taichiParam) {
        long startTime = System.currentTimeMillis();
        TaichiResult taichiResult = null;
        try {
            taichiResult = query0(startTime, taichiParam);
        } catch (Exception e) {
            log.error("query failed, taichiParam: [{}] ||| msg: {}",
                    JSONObject.toJSONString(taichiParam),
                    e.getMessage());
            log.error("query failed, detail:", e);
            taichiResult = TaichiResult.internError(startTime, e);
        }
        log.info("taichiParam: {}, taichiResponse: {}",
                JSONObject.toJSONString(taichiParam), JSONObject.toJSONString(taichiResult));

        return taichiResult;
    }


    /**
     * Throws instead of returning an error result; query is what converts failures. The start time
     * is passed in so that metrics and took-times cover the whole call.
     */
    public TaichiResult query0(long startTime, TaichiParam taichiParam) throws Exception {
        // 异步执行plugin方法
        EndPoint endPoint = PluginLoader.getPluginLoader(EndPoint.class).getPlugin();
        TaichiRequest taichiRequest = TaichiRequest.from(taichiParam);
        CompletableFuture<TaichiResult> responseFuture;
        // A failure before a future exists, such as an unknown scene, is counted here.
        try {
            // A synchronous failure, such as an unknown scene, is recorded here and rethrown; no
            // future exists yet for the handlers below.
            responseFuture = endPoint.execute(taichiRequest);
        } catch (Exception e) {
            recordRequestMetrics(startTime, taichiParam, TaichiResult.internError(startTime, e));
            throw e;
        }

        // whenComplete and exceptionally each return a new stage, but get below waits on
        // responseFuture itself. A failed dag therefore reaches query as an ExecutionException,
        // while the exceptionally handler logs it and records its metrics.
        responseFuture.whenComplete((taichiResult, throwable) -> {
                if (throwable == null) {
                    // 通过监控统计和日志打印
                    // 业务监控记录
                    long took = taichiResult.computeRequestTookMillis(startTime);
                    recordRequestMetrics(startTime, taichiParam, taichiResult);
                    log.info("User [{}] - Scene [{}] - Took: [{}]",
                        taichiParam.uidOrDid(), taichiParam.getCode(), took);
                }
            })
            .exceptionally(new Function<Throwable, TaichiResult>() {
                @Override
                public TaichiResult apply(Throwable throwable) {
                    // throwable may be a CompletionException wrapping the dag's failure, because
                    // it arrives through the whenComplete stage.
                    TaichiResult internError = TaichiResult.internError(startTime, throwable);

                    log.error("Taichi Exec Exception [{}], TaichiParam [{}]",
                        throwable.getMessage(), taichiParam, throwable);
                    recordRequestMetrics(startTime, taichiParam, internError);
                    return internError;
                }
            });
        return responseFuture.get();
    }

    private void recordRequestMetrics(long startTime, TaichiParam param, TaichiResult result) {
        // Measured when metrics are recorded, so it covers dispatch, dag execution and any delay
        // before the callback ran.
        long costTime = System.currentTimeMillis() - startTime;
        Map<String,String> tags = buildMetricTags(param, result);
        // QPS
        AzureMonitor.getInstance().putCount(MetricBizType.Scene, MetricEnums.QPS, tags);
        // RT
        AzureMonitor.getInstance().putValue(MetricBizType.Scene, MetricEnums.RT, tags, (double) costTime);
        // ERROR
        if(null == result || !result.isSuccess()) {
            // A null result, or one whose isSuccess is false, adds an ERROR count on top of the
            // QPS and RT points that every call records.
            AzureMonitor.getInstance().putCount(MetricBizType.Scene, MetricEnums.ERROR, tags);
        }
    }

    private Map<String, String> buildMetricTags(TaichiParam param, TaichiResult result) {
        // These defaults apply when result is null. Otherwise a result with code 0 and three data
        // entries gives responseCode "0" and responseDataSize "3", and null data gives "0".
        String responseCode = "unknow";
        String responseDataSize = "0";
        if (null != result) {
            responseCode = (result.getCode() + "");
            responseDataSize = (result.getData() != null ? result.getData().size() : 0) + "";
        }
        Map<String, String> tags = new HashMap<>();
        tags.put("scene", param.getCode());
        tags.put("responseCode", responseCode);
        tags.put("responseDataSize", responseDataSize);
        return tags;
    }

    @PostMapping("/testquery")
    public @ResponseBody TaichiResult testquery(@RequestBody TaichiParam taichiParam) {
        log.info("taichiParam1: {}", JSONObject.toJSONString(taichiParam));
        TaichiRequest taichiRequest = TaichiRequest.from(taichiParam);
        CompletableFuture<TaichiResult> responseFuture = test(taichiRequest);
        TaichiResult response = responseFuture.join();
        log.info("taichiResponse1: {}", JSONObject.toJSONString(response));
        return response;
    }

    /**
     * Skips scene lookup, A/B dispatch and metrics, and always runs solutionHpTest with a fixed
     * sign id. testquery waits with join, so a failure surfaces as an unchecked
     * CompletionException rather than as an error result.
     */
    public CompletableFuture<TaichiResult> test(TaichiRequest request) {
        long start = System.currentTimeMillis();
        IDag<TaichiContext, TaichiResult> dag = solutionManager.get("solutionHpTest");
        TaichiContext taichiContext = new TaichiContext();
        taichiContext.initStartTime(start);
        taichiContext.initSignId("xxxx");
        taichiContext.initParam(request.getTaichiParam());
        dag = dag.attachNodeContext(taichiContext);
        return dag.executeAsync();
    }

    /**
     * Returns the model list from the model manager and the scene names held by SceneManager, and
     * logs the same JSON.
     */
    @GetMapping("/_meta")
    public @ResponseBody JSONObject data() {
        JSONObject data = new JSONObject();
        data.put("models", TaichiComponents.getModelManager().listModels());
        data.put("scene", sceneManager.listSceneNames());
        log.info("_meta data : {}", data.toJSONString());
        return data;
    }


}
