/*
 * Fetches a file's text from a GitLab server for the plugin-based remote provider. init runs once
 * the config is injected and builds a minimal HTTP client and a GitlabAPI from the configured base
 * URL and token. getFileContent then encodes the repository name and path and asks GitlabAPI for
 * the file URL. It issues a GET, parses the JSON reply and Base64-decodes its content field into a
 * UTF-8 string.
 */
package com.brivazo.algo.taichi.git.remote.gitlab;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.git.remote.api.FileAccessException;
import com.brivazo.algo.taichi.git.remote.api.GitRemoteProvider;
import com.brivazo.algo.taichi.git.remote.api.GitRemoteProviderConfig;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInit;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginInject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRemoteProviderForGitlab implements GitRemoteProvider {

    private final static Logger log = LoggerFactory.getLogger(GitRemoteProviderForGitlab.class);

    /**
     * Supplies the base URL and token, so it must be set before init runs, because init reads both
     * from it.
     */
    @TaiChiPluginInject
    GitRemoteProviderConfig remoteProviderConfig;
    private HttpClient httpClient;    //远程请求客户端
    private GitlabAPI GITLAB_API;     //Gitlab API接口

    @TaiChiPluginInit
    private void init() {
        this.httpClient = HttpClients.createMinimal();
        String privateRepoUrl = remoteProviderConfig.getPrivateRepoUrl();
        String privateToken = remoteProviderConfig.getPrivateToken();
        this.GITLAB_API = GitlabAPI.create(privateRepoUrl,
                privateToken);
    }

    /**
     * Returns the body whatever the HTTP status, so an error reply from the server is also parsed
     * as JSON and is rejected by the content check in getFileContent.
     */
    private String getRespBody(String getUrl) throws Exception {
        HttpResponse response = httpClient.execute(new HttpGet(getUrl));
        return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    @Override
    public String getFileContent(String repoName,
                                 String ref,
                                 String filePath) throws FileAccessException {
        try {
            // Both values go into the request URL. For example, "conf/a.json" becomes
            // "conf%2Fa.json", so it stays one path segment, and a space becomes "%20", since a
            // "+" in a path is a plus. ref is inserted unencoded.
            repoName = URLEncoder.encode(repoName, "UTF-8").replace("+", "%20");
            filePath = URLEncoder.encode(filePath, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new FileAccessException("机器居然不支持UTF-8编码！", e);
        }

        // Declared outside the try so that the failure messages further down can include the raw
        // reply.
        String respBody = null;
        JSONObject object = null;
        try {
            respBody = getRespBody(
                    GITLAB_API.fileContentUrl(
                            repoName, ref, filePath));
            object = JSON.parseObject(respBody);
        } catch (Exception e) {
            throw new FileAccessException("获取远程文件内容发生异常！", e);
        }
        // A reply without a content key, such as an error object, is rejected with the raw body
        // attached for diagnosis.
        if (!object.containsKey("content")) {
            throw new FileAccessException("文件内容异常！resp:" + respBody);
        }
        final String encoding = object.getString("encoding");
        // Only base64 is accepted, and a missing or different encoding falls through to the
        // exception at the end of the method.
        if (encoding != null && encoding.equals("base64")) {
            final String content = object.getString("content");
            // The decoded bytes are always read as UTF-8 text.
            return new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
        }
        throw new FileAccessException("文件编码为预期外的编码类型！期望：base64  实际：" + respBody);
    }

}
