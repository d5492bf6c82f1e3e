/*
 * Calls a remote Faiss search endpoint over HTTP. The parameter object is serialized to JSON and
 * posted to the URL from faiss.search.url, and the JSON reply is parsed into a FaissResult. The
 * client is a singleton created lazily through a holder class.
 */
package com.brivazo.algo.taichi.sdk.component.remote;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.sdk.entity.FaissParam;
import com.brivazo.algo.taichi.sdk.entity.FaissResult;
import com.brivazo.algo.taichi.sdk.util.HttpClientUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * faiss远程调用客户端
 *
 */
public class FaissClient {

    private static final Logger log = LoggerFactory.getLogger(FaissClient.class);

    /**
     * Read once when the singleton is built, so later configuration changes are not picked up.
     */
    private String faissSearchUrl = ConfigManager.getSystemConfiguration().getString("faiss.search.url");

    private FaissClient() {

    }

    public static FaissClient getInstance() {
        return FaissServiceInstance.instance;
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, which creates the
     * instance exactly once.
     */
    private static class FaissServiceInstance {
        private static final FaissClient instance = new FaissClient();
    }


    // faiss检索接口调用
    public FaissResult query(FaissParam param) {
        String url = faissSearchUrl;
        String paramString = JSONObject.toJSONString(param);
        String response = HttpClientUtil.sendPost(url, paramString);
        return JSONObject.parseObject(response, FaissResult.class);
    }

}
