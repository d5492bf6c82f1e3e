/*
 * Holds the timeout, connection-pool and IO-thread settings for an Elasticsearch REST client.
 * Instances come from static presets and are adjusted with chained setters. Each setter checks a
 * range, throws if the value is out of range, and otherwise stores it and returns the same
 * instance. The presets start from the field defaults and override them through those same
 * setters, so every preset value passes the same checks.
 */
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import com.alibaba.fastjson.annotation.JSONField;

import org.elasticsearch.client.RestClientBuilder;

/**
 * @Description: ElasticSearch Client 配置信息
 */
public class ESClientConfigure {

    /**
     * 连接超时时间，从连接池中获取连接的时间.
     */
    private int connectionRequestTimeout = 500;
    /**
     * 连接超时时间，ms
     */
    private int connectTimeout = 3000;
    /**
     * 请求获取数据的超时时间(即响应时间)，单位毫秒
     */
    private int socketTimeout = 3000;
    /**
     * httpClient连接池最大连接数
     */
    private int httpMaxTotal = 200;
    /**
     * 每个路由连接池默认最大连接数
     */
    private int httpMaxPerRoute = 200;
    /**
     * The two callbacks are left out of fastjson output. Each defaults to a lambda that hands
     * back, unchanged, the builder it receives.
     */
    @JSONField(serialize = false)
    private RestClientBuilder.RequestConfigCallback requestConfigCallback = c -> c;
    @JSONField(serialize = false)
    private RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback = c -> c;
    /**
     * connection IO 线程数
     */
    private int ioReactorNum = 2;

    /**
     * Package-private, so code outside this package can only get instances through the static
     * presets.
     */
    ESClientConfigure() {
    }

    public static ESClientConfigure defaultConfig() {
        return new ESClientConfigure();
    }

    /**
     * Same as the defaults except for a single IO reactor thread.
     */
    public static ESClientConfigure minimizedConfig() {
        return new ESClientConfigure()
                .setIoReactorNum(1);
    }

    /**
     * Every timeout is derived from one budget. For 2000, the pool wait is min(1000, 1000) = 1000,
     * connect is min(1000, 60000) = 1000 and socket is max(50, 1800) = 1800. For 50 they come out
     * as 25, 25 and max(50, 45) = 50; the max clamp keeps the socket timeout at the setter's lower
     * bound.
     */
    public static ESClientConfigure searchOptimizedConfig(int acceptedTimeoutInMills){
        // The accepted range matches the socket timeout bounds, and 0.9 × 180000 = 162000 still
        // fits them.
        checkArgument(acceptedTimeoutInMills >= 50 && acceptedTimeoutInMills <= 180000, "totalTimeout should between [50, 180000]");
        return new ESClientConfigure()
                .setConnectionRequestTimeout(Math.min(acceptedTimeoutInMills / 2, 1000))
                .setConnectTimeout(Math.min(acceptedTimeoutInMills / 2, 60000))
                .setSocketTimeout(Math.max(50, (int) (acceptedTimeoutInMills * 0.9)))
                .setHttpMaxPerRoute(500)
                .setHttpMaxTotal(1000)
                .setIoReactorNum(Math.max(4, Runtime.getRuntime().availableProcessors()));
    }

    /**
     * Fixed timeouts with no caller input: a 20 s pool wait, a 10 s connect and a 35 s socket
     * timeout. Pool sizes and thread count are the same as the search preset.
     */
    public static ESClientConfigure writeOptimizedConfig() {
        return new ESClientConfigure()
                .setConnectionRequestTimeout(20000)
                .setConnectTimeout(10000)
                .setSocketTimeout(35000)
                .setHttpMaxPerRoute(500)
                .setHttpMaxTotal(1000)
                .setIoReactorNum(Math.max(4, Runtime.getRuntime().availableProcessors()));
    }

    /**
     * Throws IllegalArgumentException; String.valueOf turns a null message into the text "null".
     */
    private static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    /**
     * The check runs before the assignment, so a rejected value leaves the previous setting in
     * place and ends the chain with an exception.
     */
    public ESClientConfigure setConnectionRequestTimeout(int connectionRequestTimeout) {
        checkArgument(connectionRequestTimeout >= 5 && connectionRequestTimeout <= 60000, "connectionRequestTimeout should between [5, 60000]");
        this.connectionRequestTimeout = connectionRequestTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public ESClientConfigure setConnectTimeout(int connectTimeout) {
        checkArgument(connectTimeout >= 5 && connectTimeout <= 60000, "connectTimeout should between [5, 60000]");
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public ESClientConfigure setSocketTimeout(int socketTimeout) {
        checkArgument(socketTimeout >= 50 && socketTimeout <= 180000, "socketTimeout should between [50, 180000]");
        this.socketTimeout = socketTimeout;
        return this;
    }

    public int getHttpMaxTotal() {
        return httpMaxTotal;
    }

    public ESClientConfigure setHttpMaxTotal(int httpMaxTotal) {
        // The total and per-route limits are checked separately; nothing here requires per-route
        // to stay at or below total.
        checkArgument(httpMaxTotal >= 50 && httpMaxTotal <= 2000, "httpMaxTotal should between [50, 2000]");
        this.httpMaxTotal = httpMaxTotal;
        return this;
    }

    public int getHttpMaxPerRoute() {
        return httpMaxPerRoute;
    }

    public ESClientConfigure setHttpMaxPerRoute(int httpMaxPerRoute) {
        checkArgument(httpMaxPerRoute >= 50 && httpMaxPerRoute <= 2000, "httpMaxPerRoute should between [50, 2000]");
        this.httpMaxPerRoute = httpMaxPerRoute;
        return this;
    }

    public RestClientBuilder.RequestConfigCallback getRequestConfigCallback() {
        return requestConfigCallback;
    }

    @Deprecated
    public ESClientConfigure setRequestConfigCallback(RestClientBuilder.RequestConfigCallback requestConfigCallback) {
        // Rejecting null keeps the getter from ever returning null, since the field starts
        // non-null.
        checkArgument(requestConfigCallback != null, "requestConfigCallback must not be null!");
        this.requestConfigCallback = requestConfigCallback;
        return this;
    }

    public RestClientBuilder.HttpClientConfigCallback getHttpClientConfigCallback() {
        return httpClientConfigCallback;
    }

    @Deprecated
    public ESClientConfigure setHttpClientConfigCallback(RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback) {
        checkArgument(httpClientConfigCallback != null, "httpClientConfigCallback must not be null!");
        this.httpClientConfigCallback = httpClientConfigCallback;
        return this;
    }

    public int getIoReactorNum() {
        return ioReactorNum;
    }

    public ESClientConfigure setIoReactorNum(int ioReactorNum) {
        // Allowed thread counts are 1 through 128.
        checkArgument(ioReactorNum > 0 && ioReactorNum <= 128, "ioReactorNum should between (0, 128]");
        this.ioReactorNum = ioReactorNum;
        return this;
    }
}
