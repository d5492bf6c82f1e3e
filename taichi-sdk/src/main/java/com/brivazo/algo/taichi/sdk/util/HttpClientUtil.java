/*
 * Sends one-off HTTP GET, POST and DELETE requests with Apache HttpClient and returns the response
 * body as UTF-8 text. Every call creates its own client, executes a single request, and closes the
 * response and then the client in a finally block, so nothing is pooled or shared between calls.
 * Errors raised inside the try are logged, not thrown: most methods then return null, while the
 * string-body POST returns a small JSON object with httpRequestSuccess false. The query-string GET
 * and the shorter POST overloads only prepare arguments and delegate. timeoutConfig supplies
 * per-request limits when a positive timeout is given.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.alibaba.fastjson.JSONObject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {

  private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

  /**
   * The URL is used as given, so any query string must already be encoded. A null or empty header
   * map sends no extra headers. Returns null when executing the request or reading its body
   * throws.
   */
  public static String sendGetRequest(String url, Map<String, String> header) {
    log.info("url : {}", url);
    String result = null;
    CloseableHttpClient httpclient = HttpClients.createDefault();
    HttpGet httpGet = new HttpGet(url);
    CloseableHttpResponse httpResponse = null;
    try {
      if (header != null && header.size() != 0) {
        for (Entry<String, String> cur : header.entrySet()) {
          httpGet.addHeader(cur.getKey(), cur.getValue());
        }
      }
      httpResponse = httpclient.execute(httpGet);
      HttpEntity httpEntity = httpResponse.getEntity();
      // The UTF-8 argument is only the fallback for a response that declares no charset. Reading
      // the entity here consumes it before the response is closed.
      result = EntityUtils.toString(httpEntity, "UTF-8");
    } catch (Exception e) {
      log.error("send message tracelocal message exception", e);
    } finally {
      // httpResponse stays null when execute threw, so only a response that was obtained is
      // closed. A failing close is logged so that the client close below still runs.
      if (null != httpResponse) {
        try {
          httpResponse.close();
        } catch (Exception e) {
          log.error("http response message exception", e);
        }
      }
      if (null != httpclient) {
        try {
          httpclient.close();
        } catch (Exception e) {
          log.error("http client message exception", e);
        }
      }
    }
    return result;
  }

  public static String sendGet(String url, Map<String, String> params) {
    log.info("original , url : {}, params : {}", url, JSONObject.toJSONString(params));
    url = URLUtil.assembleIntactUrl(url,params);
    log.info("rawURLEncode, url : {}", url);
    return sendGetRequest(url, null);
  }

  /**
   * Posts params as a UTF-8 form body, and a null params map sends an empty form. Headers are
   * added before the try. A timeout of zero or less keeps the client defaults. Returns null when
   * anything inside the try fails.
   */
  public static String sendPost(String url, Map<String, String> heards, Map<String, String> params,
      int timeout) {
    log.info("sendPost url : {}, params : {}", url, JSONObject.toJSONString(params));
    String result = null;
    CloseableHttpClient httpclient = HttpClients.createDefault();
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    if (null != params) {
      for (String key : params.keySet()) {
        nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
      }
    }
    HttpPost httpPost = new HttpPost(url);
    if (heards != null && !heards.isEmpty()) {
      for (Entry<String, String> entry : heards.entrySet()) {
        httpPost.addHeader(entry.getKey(), entry.getValue());
      }
    }
    CloseableHttpResponse httpResponse = null;
    try {
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
      if (timeout > 0) {
        httpPost.setConfig(timeoutConfig(timeout));
      }
      httpResponse = httpclient.execute(httpPost);
      HttpEntity httpEntity = httpResponse.getEntity();
      result = EntityUtils.toString(httpEntity, "UTF-8");
    } catch (Exception e) {
      log.error("send message trace local message exception", e);
    } finally {
      if (null != httpResponse) {
        try {
          httpResponse.close();
        } catch (Exception e) {
          log.error("http close exception", e);
        }
      }

      if (null != httpclient) {
        try {
          httpclient.close();
        } catch (Exception e) {
          log.error("close io exception", e);
        }
      }
    }
    return result;
  }

  /**
   * Sends requestBody with the JSON Content-Type header from the three-argument overload. The -1
   * timeout skips timeoutConfig.
   */
  public static String sendPost(String url, String requestBody) {
    return sendPost(url, requestBody, -1);
  }

  /**
   * Sends only the caller's headers, adds no default Content-Type and sets no per-request timeout.
   */
  public static String sendPost(String url, Map<String, String> headers, String requestBody) {
    return sendPost(url, headers, requestBody, -1);
  }

  public static String sendPost(String url, String requestBody, int timeout) {
    Map<String, String> headers = new HashMap<String, String>();
    // StringEntity on its own would label the body text/plain; this request header takes
    // precedence over it.
    headers.put("Content-Type", "application/json;charset=utf-8");
    return sendPost(url, headers, requestBody, timeout);
  }

  /**
   * Unlike the other senders, this method returns a JSON string with httpRequestSuccess false on
   * failure instead of null. Callers parsing the result must therefore check for that field, since
   * a successful body is returned unchanged.
   */
  public static String sendPost(String url, Map<String, String> headers, String requestBody,
      int timeout) {
    log.info("sendPost url : {}, header : {}, requestBody : {}", url, headers, requestBody);
    String result = null;
    CloseableHttpClient httpClient = HttpClients.createDefault();
    HttpPost httpPostRequest = new HttpPost(url);
    CloseableHttpResponse httpResponse = null;
    try {

      HttpEntity paramHttpEntity = new StringEntity(requestBody, "UTF-8");
      if (headers != null && headers.size() != 0) {
        for (Entry<String, String> cur : headers.entrySet()) {
          httpPostRequest.addHeader(cur.getKey(), cur.getValue());
        }
      }
      httpPostRequest.setEntity(paramHttpEntity);
      if (timeout > 0) {
        httpPostRequest.setConfig(timeoutConfig(timeout));
      }
      httpResponse = httpClient.execute(httpPostRequest);
      HttpEntity resultHttpEntity = httpResponse.getEntity();
      result = EntityUtils.toString(resultHttpEntity, "UTF-8");
      log.info("sendPost result : {}", result);
    } catch (SocketTimeoutException | ConnectTimeoutException e) {
      int tempTimeout = httpPostRequest.getConfig().getConnectTimeout();
      log.error(
          "SocketTimeoutException or ConnectTimeoutException, url: {}, requestbody: {}, timeout: {}",
          url, requestBody, tempTimeout);
      JSONObject temp = new JSONObject();
      JSONObject tempdetail = new JSONObject();
      tempdetail.put("url", url);
      tempdetail.put("requestBody", requestBody);
      tempdetail.put("timeout", timeout);
      temp.put("httpRequestSuccess", false);
      temp.put("httpRequestFailedMsg", "request failed ." + tempdetail.toJSONString());
      result = temp.toJSONString();
    } catch (Exception e) {
      log.error("sendPost failed", e);
      JSONObject temp = new JSONObject();
      temp.put("httpRequestSuccess", false);
      temp.put("httpRequestFailedMsg", e.getMessage());
      result = temp.toJSONString();
    } finally {
      if (null != httpResponse) {
        try {
          httpResponse.close();
        } catch (Exception e) {
          log.error("http close exception", e);
        }
      }
      if (null != httpClient) {
        try {
          httpClient.close();
        } catch (Exception e) {
          log.error("close io exception", e);
        }
      }
    }
    return result;
  }

  /**
   * One value bounds three separate phases: waiting for a connection from the pool, connecting,
   * and inactivity between incoming data. Example: 3000 allows up to 3 s for each phase, so a
   * whole call can take longer than 3000 ms.
   */
  private static RequestConfig timeoutConfig(int timeoutMs) {
    return RequestConfig.custom().setConnectionRequestTimeout(timeoutMs).setConnectTimeout(timeoutMs)
            .setSocketTimeout(timeoutMs).build();
  }

  /**
   * Sends a DELETE with no body. Returns null when executing the request or reading the response
   * fails.
   */
  public static String sendDelete(String url, Map<String, String> headers) {
    log.info("sendDelete url : {}, header : {} ", url, headers);
    String result = null;
    CloseableHttpClient httpClient = HttpClients.createDefault();
    HttpDelete httpDeleteRequest = new HttpDelete(url);
    CloseableHttpResponse httpResponse = null;
    try {
      if (headers != null && headers.size() != 0) {
        for (Entry<String, String> cur : headers.entrySet()) {
          httpDeleteRequest.addHeader(cur.getKey(), cur.getValue());
        }
      }
      httpResponse = httpClient.execute(httpDeleteRequest);
      HttpEntity resultHttpEntity = httpResponse.getEntity();
      result = EntityUtils.toString(resultHttpEntity, "UTF-8");
    } catch (Exception e) {
      log.error("send message trace local message exception", e);
    } finally {
      if (null != httpResponse) {
        try {
          httpResponse.close();
        } catch (Exception e) {
          log.error("http close exception", e);
        }
      }
      if (null != httpClient) {
        try {
          httpClient.close();
        } catch (Exception e) {
          log.error("close io exception", e);
        }
      }
    }
    return result;
  }

  /**
   * params must not be null. The loop runs before the try, so a null map throws
   * NullPointerException to the caller instead of returning null. No timeout is configured.
   */
  public static String sendPostForm(String url, Map<String, String> params) {
    CloseableHttpClient httpClient = HttpClients.createDefault();
    HttpPost httpPostRequest = new HttpPost(url);
    CloseableHttpResponse httpResponse = null;
    String result = null;
    List<NameValuePair> qparams = new ArrayList<NameValuePair>();
    for (Map.Entry<String, String> param : params.entrySet()) {
      qparams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
    }
    try {
      // Because the request already carries this header, the entity's own content type, which
      // names UTF-8, is not added.
      httpPostRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
      HttpEntity paramHttpEntity = new UrlEncodedFormEntity(qparams, "UTF-8");
      httpPostRequest.setEntity(paramHttpEntity);
      httpResponse = httpClient.execute(httpPostRequest);
      HttpEntity resultHttpEntity = httpResponse.getEntity();
      result = EntityUtils.toString(resultHttpEntity, "UTF-8");
      log.info("sendPost result : {}", result);
    } catch (Exception e) {
      log.error("send message trace local message exception", e);
    } finally {
      if (null != httpResponse) {
        try {
          httpResponse.close();
        } catch (Exception e) {
          log.error("http close exception", e);
        }
      }
      if (null != httpClient) {
        try {
          httpClient.close();
        } catch (Exception e) {
          log.error("close io exception", e);
        }
      }
    }
    return result;
  }

}
