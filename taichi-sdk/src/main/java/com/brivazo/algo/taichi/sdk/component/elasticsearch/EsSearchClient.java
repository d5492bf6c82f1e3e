/*
 * Builds one shared Elasticsearch connection when the class loads, using system configuration, and
 * exposes search, get, term-vector, analyze and kNN calls over it. The static initializer reads
 * credentials, hosts, port and scheme, and takes timeouts, pool sizes and callbacks from a
 * search-tuned configuration object. It wires them into a single low-level REST client, which
 * backs both the high-level client and the 8.x client. Blocking methods return the response, or
 * log and return null; asynchronous methods hand the request and listener through and route
 * dispatch exceptions to the listener. Instances hold no state of their own, so every instance
 * uses the same static clients.
 */
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.KnnSearchRequest;
import co.elastic.clients.elasticsearch.core.KnnSearchResponse;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.sdk.config.IConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.message.BasicHeader;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.client.core.TermVectorsResponse;
import org.elasticsearch.client.indices.AnalyzeRequest;
import org.elasticsearch.client.indices.AnalyzeResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client is built from system configuration when the class loads and is shared by all
 * instances. Any failure during that build, such as a timeout outside [50, 180000], makes the
 * class unusable through ExceptionInInitializerError.
 */
public class EsSearchClient {

    private static final Logger log = LoggerFactory.getLogger(EsSearchClient.class);
    /**
     * Assigned once in the static block and used by every request method except knnSearch.
     */
    private static final RestHighLevelClient restHighLevelClient;
    /**
     * Used only by knnSearch; it runs over the same low-level client as restHighLevelClient.
     */
    private static final ElasticsearchClient elasticsearchClient;

    /**
     * Written only by the static initializer, which sets it to the same header value sent on every
     * request.
     */
    private static String ES_BASICAUTH = "";
    /**
     * Replaced by the static initializer with one host:port string per configured host, in
     * configuration order.
     */
    private static List<String> ES_HOSTS = new ArrayList<>();

    static {

        // Auth
        IConfiguration systemConfig = ConfigManager.getSystemConfiguration();

        String username = systemConfig.getString("elasticsearch.username");
        String password = systemConfig.getString("elasticsearch.password");
        // String concatenation turns a null username or password into the text null rather than
        // failing here.
        String auth = username + ":" + password;

        // The header value is "Basic " followed by Base64 of "username:password". The bytes come
        // from the platform default charset.
        String basicAuth = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());
        // Published so getEsBasicAuth can hand the same credentials to code outside this client.
        ES_BASICAUTH = basicAuth;

        // Installed below as a default header, so every request carries these credentials without
        // callers adding them.
        BasicHeader authHeader = new BasicHeader("Authorization", basicAuth);
        String scheme = systemConfig.getString("elasticsearch.scheme", "http");
        int port = systemConfig.getInt("elasticsearch.port", 9200);
        // The single configuration value is split on commas, and each entry becomes one host name.
        final List<String> hosts = systemConfig.getStringList("elasticsearch.hosts", ",");
        final HttpHost[] httpHosts = hosts.stream().map(host -> new HttpHost(host, port, scheme)).toArray(HttpHost[]::new);

        // host:port strings such as "es1:9200", kept for callers that talk to the cluster without
        // this client.
        ES_HOSTS = Arrays.stream(httpHosts).map(host -> host.toHostString()).collect(Collectors.toList());
        // Every timeout, pool size and customization callback used below is read from this one
        // object.
        ESClientConfigure configure = ESClientConfigure.searchOptimizedConfig(systemConfig.getInt("elasticsearch.defaultSearchTimeout", 3000));
        // Starts empty; the callback defined next fills in the timeouts before it is built.
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        // The user callback runs first and the configured timeouts are applied after it, so they
        // override any timeout the callback sets.
        RestClientBuilder.RequestConfigCallback requestConfigCallback = builder -> configure.getRequestConfigCallback()
                .customizeRequestConfig(builder)
                .setConnectionRequestTimeout(configure.getConnectionRequestTimeout())
                .setConnectTimeout(configure.getConnectTimeout())
                .setSocketTimeout(configure.getSocketTimeout());
        // Built once and installed below as the default request config for every request.
        requestConfigBuilder = requestConfigCallback.customizeRequestConfig(requestConfigBuilder);
        // This config is installed as the HTTP client's default, so each request uses these
        // timeouts unless its own options override them.
        RequestConfig requestConfig = requestConfigBuilder.build();
        // The reactor gets the same connect and socket timeouts as the request config. IO threads
        // are capped at processors + 2: with 8 processors, min(10, max(4, 8)) = 8; with 1
        // processor, min(3, 4) = 3.
        ConnectingIOReactor ioReactor = ESHttpIOReactor.
                of(IOReactorConfig.custom()
                        .setTcpNoDelay(true)
                        .setSoKeepAlive(true)
                        .setSoReuseAddress(true)
                        .setConnectTimeout(configure.getConnectTimeout())
                        .setSoTimeout(configure.getSocketTimeout())
                        .setIoThreadCount(Math.min(Runtime.getRuntime().availableProcessors() + 2, configure.getIoReactorNum()))
                        .build());
        // The pool takes this reactor, so its IO threads serve every connection the pool opens.
        ESHttpConnectionManager connectionManager = new ESHttpConnectionManager(ioReactor);
        // Raising the total to at least the per-route limit lets one route reach its full limit.
        // With the search config that is max(1000, 500) = 1000.
        connectionManager.setMaxTotal(Math.max(configure.getHttpMaxTotal(), configure.getHttpMaxPerRoute()));
        // Caps open connections to any single node; the total set just above bounds all nodes
        // together.
        connectionManager.setDefaultMaxPerRoute(configure.getHttpMaxPerRoute());

        // The custom callback runs first; the reuse strategy, thread factory, request config and
        // connection manager set afterwards take precedence over it.
        RestClientBuilder.HttpClientConfigCallback clientConfigCallback = builder ->
                configure.getHttpClientConfigCallback()
                        .customizeHttpClient(builder)
                        .setConnectionReuseStrategy(ESHttpConnectionReuseStrategy.INSTANCE)
                        .setThreadFactory(new ESHttpIOReactorThreadFactory())
                        .setConnectionManagerShared(false)
                        .setDefaultRequestConfig(requestConfig)
                        .setConnectionManager(connectionManager);

        // An empty host list makes RestClient.builder throw, which fails class loading.
        RestClientBuilder restClientBuilder = RestClient.builder(httpHosts)
                .setDefaultHeaders(new Header[]{authHeader})
                .setHttpClientConfigCallback(clientConfigCallback)
                .setNodeSelector(NodeSelector.SKIP_DEDICATED_MASTERS)
                .setPathPrefix("/");
        // Only the exact lowercase value "true" gives true; an unset variable or any other value
        // gives false.
        boolean useAPICompatibility = "true".equals(System.getenv("ELASTIC_CLIENT_APIVERSIONING"));
        log.info("elasticsearch useAPICompatibility: {}", useAPICompatibility);

        // Building the high-level client builds the low-level client from restClientBuilder, so
        // the callbacks above run at this point.
        restHighLevelClient = new RestHighLevelClient(restClientBuilder);
        // The 8.x client shares the low-level client, so it gets the same hosts, auth and pool.
        elasticsearchClient = new ElasticsearchClient(new RestClientTransport(restHighLevelClient.getLowLevelClient(), new JacksonJsonpMapper()));
    }

    /**
     * Returns the value fixed at class load; it does not change afterwards.
     */
    public static String getEsBasicAuth() {
        return ES_BASICAUTH;
    }

    /**
     * Returns the shared list itself rather than a copy.
     */
    public static List<String> getEsHosts() {
        return ES_HOSTS;
    }

    /**
     * Exposes the shared client; closing it closes the low-level client that every instance and
     * knnSearch depend on.
     */
    public static RestHighLevelClient getRestHighLevelClient() {
        return restHighLevelClient;
    }

    /**
     * The blocking methods never throw. They log every failure and return null, so callers must
     * check for null.
     */
    public SearchResponse search(SearchRequest searchRequest) {

        // IOException covers transport failures and timeouts; the general catch takes runtime
        // errors such as error-status responses from the cluster.
        try {
            return restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("search got i/o exception: ", e);
        } catch (Exception e) {
            log.error("search got exception: ", e);
        }

        // Reached only after one of the catches has logged, so null always means the call failed.
        return null;
    }

    /**
     * Exceptions thrown while dispatching go to listener.onFailure, so callers handle every
     * failure through the listener alone.
     */
    public void searchAsync(SearchRequest searchRequest, ActionListener<SearchResponse> listener) {
        // Failures that happen after dispatch reach the listener from the client itself; this
        // catch covers only failures raised while starting the request.
        try {
            restHighLevelClient.searchAsync(searchRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            log.error("search got exception: ", e);
            // On this path the listener runs on the caller's thread, whereas normal completion
            // runs on a client IO thread.
            listener.onFailure(e);
        }
    }

    /**
     * A null return means the whole request failed; failures of single searches come back inside
     * the response's items instead.
     */
    public MultiSearchResponse msearch(MultiSearchRequest multiSearchRequest) {

        try {
            return restHighLevelClient.msearch(multiSearchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("search got i/o exception: ", e);
        } catch (Exception e) {
            log.error("search got exception: ", e);
        }

        return null;
    }

    /**
     * Uses the same dispatch-failure handling as searchAsync.
     */
    public void msearchAsync(MultiSearchRequest multiSearchRequest, ActionListener<MultiSearchResponse> listener) {
        try {
            restHighLevelClient.msearchAsync(multiSearchRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            log.error("search got exception: ", e);
            listener.onFailure(e);
        }
    }

    /**
     * A missing document is not a failure here; it comes back as a response reporting that the
     * document does not exist.
     */
    public GetResponse get(GetRequest getRequest) {
        try {
            return restHighLevelClient.get(getRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("search got i/o exception: ", e);
        } catch (Exception e) {
            log.error("search got exception: ", e);
        }

        return null;
    }

    /**
     * Follows the same rule as searchAsync: dispatch exceptions are logged and then passed to the
     * listener.
     */
    public void getAsync(GetRequest getRequest, ActionListener<GetResponse> listener) {
        try {
            restHighLevelClient.getAsync(getRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            log.error("search got exception: ", e);
            listener.onFailure(e);
        }
    }

    /**
     * As with msearch, null means the whole call failed, and failures for single documents are
     * carried in the response items.
     */
    public MultiGetResponse mget(MultiGetRequest multiGetRequest) {

        try {
            return restHighLevelClient.mget(multiGetRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("search got i/o exception: ", e);
        } catch (Exception e) {
            log.error("search got exception: ", e);
        }

        return null;
    }

    /**
     * Dispatch exceptions are logged and then passed to the listener, as in the other async
     * methods.
     */
    public void mgetAsync(MultiGetRequest multiGetRequest, ActionListener<MultiGetResponse> listener) {
        try {
            restHighLevelClient.mgetAsync(multiGetRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            log.error("search got exception: ", e);
            listener.onFailure(e);
        }
    }

    /**
     * Returns null after logging if the request cannot be sent or the cluster reports an error.
     */
    public TermVectorsResponse termVectors(TermVectorsRequest termVectorsRequest) {

        try {
            // The high-level client spells this method termvectors, in lowercase.
            return restHighLevelClient.termvectors(termVectorsRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("search got i/o exception: ", e);
        } catch (Exception e) {
            log.error("search got exception: ", e);
        }

        return null;
    }

    /**
     * Same failure routing as the other async methods: the listener sees dispatch errors too.
     */
    public void termVectorsAsync(TermVectorsRequest termVectorsRequest, ActionListener<TermVectorsResponse> listener) {
        try {
            restHighLevelClient.termvectorsAsync(termVectorsRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            log.error("search got exception: ", e);
            listener.onFailure(e);
        }
    }

    public AnalyzeResponse analyze(AnalyzeRequest analyzeRequest) {

        try {
            // Analyze goes through the indices namespace of the high-level client rather than its
            // top level.
            return restHighLevelClient.indices().analyze(analyzeRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("search got i/o exception: ", e);
        } catch (Exception e) {
            log.error("search got exception: ", e);
        }

        return null;
    }

    /**
     * Dispatch exceptions are logged and then sent to listener.onFailure, as in searchAsync.
     */
    public void analyzeAsync(AnalyzeRequest analyzeRequest, ActionListener<AnalyzeResponse> listener) {
        try {
            restHighLevelClient.indices().analyzeAsync(analyzeRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            log.error("search got exception: ", e);
            listener.onFailure(e);
        }
    }

    /**
     * The only method that uses the 8.x client. It has no async counterpart, and it follows the
     * same null-on-failure rule as the other blocking methods.
     */
    public KnnSearchResponse knnSearch(KnnSearchRequest knnSearchRequest) {

        try {
            // Passing Map.class makes each hit's source deserialize into a generic Map, so callers
            // read fields by key.
            return elasticsearchClient.knnSearch(knnSearchRequest, Map.class);
        } catch (IOException e) {
            log.error("search got i/o exception: ", e);
        } catch (Exception e) {
            log.error("search got exception: ", e);
        }

        return null;
    }
}
