/*
 * Picks a dag for an A/B scene. dispatch builds an AbTestParam from the request's scene and user
 * identifiers, asks the AbTestService plugin which experiment the user falls into, reads the
 * solution name from that experiment's JSON config and returns the matching dag from the
 * SolutionManager. The single instance is created lazily through a holder class.
 */
package com.brivazo.algo.taichi.server.infrastructure.impl;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.AbTestService;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestExperiment;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.core.SolutionManager;
import com.brivazo.algo.taichi.server.core.SpringContextUtils;
import com.brivazo.algo.taichi.server.domain.TaichiRequest;
import com.brivazo.algo.taichi.server.infrastructure.RequestDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abtest 换分类
 */
public class ABTestRequestDispatcher implements RequestDispatcher {

    private static final Logger log = LoggerFactory.getLogger(ABTestRequestDispatcher.class);
    /**
     * Resolved from the Spring context when the instance is built, which is on the first
     * getInstance call, so that call has to come after the context can supply a SolutionManager.
     */
    private SolutionManager solutionManager = SpringContextUtils.getBean(SolutionManager.class);

    private static class SingletonHolder {
        private static final ABTestRequestDispatcher INSTANCE = new ABTestRequestDispatcher();
    }

    public static ABTestRequestDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ABTestRequestDispatcher() {
    }

    /**
     * 将scene通过uuid去做abtest分流
     * 并返回指定的solutionName名的dag
     *
     * @param request
     * @return
     */
    @Override
    public IDag dispatch(TaichiRequest request) {
        // 使用abtest插件
        AbTestService abTestService =
            PluginLoader.getPluginLoader(AbTestService.class).getPlugin();

        AbTestParam abTestParam = new AbTestParam();
        abTestParam.setScene(request.getSceneName());
        abTestParam.setRegionTag("");
        abTestParam.setUuid(request.getTaichiParam().getUuid_did());
        abTestParam.setDid(request.getTaichiParam().getDid());
        // uid is set only when the parameter has one; otherwise the experiment lookup gets only
        // scene, uuid and did.
        if (request.getTaichiParam().hasUid()) {
            abTestParam.setUid(request.getTaichiParam().getUid());
        }
        AbTestExperiment abTestExperiment = abTestService.getAbTestExperiment(abTestParam);
        // The experiment config is a JSON object whose "solution" key names the dag; for example
        // {"solution":"solutionA"} makes the next lines return solutionManager.get("solutionA").
        JSONObject config = JSONObject.parseObject(abTestExperiment.getConfig());
        String solution = config.getString("solution");

        IDag<TaichiContext, TaichiResult> iDag = solutionManager.get(solution);
        log.debug("Get dag info : {}", iDag.toDotGraph());
        return iDag;
    }
}
