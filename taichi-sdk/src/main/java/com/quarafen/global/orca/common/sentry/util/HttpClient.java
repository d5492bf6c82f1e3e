/*
 * Sends GET and POST requests through Apache HttpClient sharing one pooled connection manager and
 * returns the response body as a string. Each call builds a minimal client on the shared pool,
 * executes, and reads the entity if present, returning "" when there is none. I/O failures from
 * execute reach the caller as IOException.
 */
package com.quarafen.global.orca.common.sentry.util;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpClient {
    /**
     * Shared by every request from this class; limits are set in the static block below.
     */
    static PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();

    static
    {
        // At most 50 connections in total and 50 to any single host, so one destination can use
        // the whole pool.
        connManager.setMaxTotal(50);
        connManager.setDefaultMaxPerRoute(50);
    }

    /**
     * Protected and empty: all entry points are static.
     */
    protected HttpClient()
    {

    }

    public static String Get(String url, String param) throws IOException {
        HttpGet get = new HttpGet(url);
        String ret = "";

        CloseableHttpClient httpminiClient = HttpClients.createMinimal(connManager);

        // Allows 5 seconds to connect and 60 seconds between received bytes.
        RequestConfig requestconfig = RequestConfig.custom().setSocketTimeout(60000).setConnectTimeout(5000).build();
        get.setConfig(requestconfig);
        CloseableHttpResponse rsp = httpminiClient.execute(get);
        HttpEntity rspEntry = rsp.getEntity();

        if (rspEntry != null)
        {
            // Decodes the body using the charset from the response headers, or ISO-8859-1 when
            // none is given.
            ret = EntityUtils.toString(rsp.getEntity());
        }

        return ret;
    }

    public static String PostParam(String url, List<NameValuePair> param) throws IOException {
        HttpPost post = new HttpPost(url);
        String ret = "";

        UrlEncodedFormEntity paramEntity = null;
        // Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8. This request
        // sets no per-request timeouts.
        paramEntity = new UrlEncodedFormEntity(param, "UTF-8");
        post.setEntity(paramEntity);

        CloseableHttpClient httpminiClient = HttpClients.createMinimal(connManager);
        CloseableHttpResponse rsp = httpminiClient.execute(post);

        HttpEntity rspEntry = rsp.getEntity();

        if(rspEntry != null)
        {
            ret = EntityUtils.toString(rsp.getEntity());
        }

        return ret;
    }

    public static String Post(String url, String param) throws IOException {
        HttpPost post = new HttpPost(url);
        String ret = "";
        // A null or empty param sends a POST with no body and without the timeout settings applied
        // below.
        if(param!=null && !param.isEmpty())
        {
            StringEntity jsonEntity = null;
            try {
                // Sent as text/plain in UTF-8; turning off chunking makes the request carry a
                // Content-Length header.
                jsonEntity = new StringEntity(param, ContentType.create("text/plain", "UTF-8"));
                jsonEntity.setChunked(false);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (jsonEntity == null){
                // Entity creation failed: returns "" without sending anything.
                return ret;
            }
            post.setEntity(jsonEntity);
            // Allows 5 seconds to connect and 30 seconds between received bytes.
            RequestConfig requestconfig = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(5000).build();
            post.setConfig(requestconfig);
        }

        CloseableHttpClient httpminiClient = HttpClients.createMinimal(connManager);

        CloseableHttpResponse rsp = httpminiClient.execute(post);
        HttpEntity rspEntry = rsp.getEntity();

        if (rspEntry != null)
        {
            ret = EntityUtils.toString(rsp.getEntity());
        }

        return ret;
    }
}
