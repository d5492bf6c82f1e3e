/*
 * Builds GitLab REST URLs for reading repository files, choosing between API v3 and v4 URL
 * templates based on the base URL. create is the only way to get an instance, and it fills the
 * templates once. fileContentUrl later formats them with the caller's arguments and the stored
 * token.
 */
package com.brivazo.algo.taichi.git.remote.gitlab;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GitlabAPI {

    private String GITLAB_API;
    private String PRIVATE_TOKEN;
    private String FILE_CONTENT_URL;
    private String CHECK_COMMIT_URL;
    private String GET_PROJECT_ID_URL;
    private int version;

    private GitlabAPI() {
    }

    public static GitlabAPI create(String api, String token) {
        // Any base URL containing api/v3 takes the v3 layout, and every other one, such as one
        // ending in /api/v4, is treated as v4, whose token is first URL-safe Base64-decoded.
        if (api.contains("api/v3")) {
            return createV3(api, token);
        } else {
            String privateToken = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            return createV4(api, privateToken);
        }
    }

    private static GitlabAPI createV3(String api, String token) {
        GitlabAPI instance = new GitlabAPI();
        instance.version = 3;
        instance.GITLAB_API = api;
        instance.PRIVATE_TOKEN = token;
        // v3 carries the file path as a query parameter, while v4 places it in the URL path, which
        // is why callers encode its slashes.
        instance.FILE_CONTENT_URL = "%s/projects/%s/repository/files?file_path=%s&private_token=%s&ref=%s";
        instance.CHECK_COMMIT_URL = "%s/projects/%s/repository/commits?private_token=%s&ref_name=%s";
        instance.GET_PROJECT_ID_URL = "%s/projects?private_token=%s&search=%s";
        return instance;
    }

    private static GitlabAPI createV4(String api, String token) {
        GitlabAPI instance = new GitlabAPI();
        instance.version = 4;
        instance.GITLAB_API = api;
        instance.PRIVATE_TOKEN = token;
        instance.FILE_CONTENT_URL = "%s/projects/%s/repository/files/%s?private_token=%s&ref=%s";
        instance.CHECK_COMMIT_URL = "";
        instance.GET_PROJECT_ID_URL = "";
        return instance;
    }

    /**
     * 获取文件内容的接口地址
     *
     * @param repoName Git仓库名称
     * @param ref      操作的分支名称
     * @param filePath 文件路径
     */
    public String fileContentUrl(String repoName,
                                 String ref,
                                 String filePath) {
        // The argument order fits both file templates: base URL, project, file path, token, then
        // ref, and the token ends up in the query string as private_token.
        return String.format(FILE_CONTENT_URL,
                GITLAB_API,
                repoName,
                filePath,
                PRIVATE_TOKEN,
                ref);
    }
}
