/*
 * Turns an image path or a full http(s) URL into an address on a fixed CDN host. formatUri reduces
 * the input to a path that starts with a slash. formatCdn then puts the scheme chosen by useHttps
 * and the host in front of that path.
 */
package com.brivazo.algo.taichi.sdk.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * cdn 工具类
 *
 */
public class CDNTool {

    public static String formatCdn(String cdnUrl, Boolean useHttps) {
        StringBuilder url = new StringBuilder();
        String srcFile = formatUri(cdnUrl);
        if(useHttps) {
            url.append("https://");
        } else {
            url.append("http://");
        }
        url.append("static-cdn.example");
        // A null or empty input gives null from formatUri, and a malformed URL gives an empty
        // path. In both cases only the scheme and host are returned.
        url.append(StringUtils.defaultString(srcFile));
        return url.toString();
    }

    public static String formatUri(String uri) {
        if(StringUtils.isEmpty(uri)) {
            return null;
        }
        String stdFormat = uri;
        // For a full URL only the path is kept, so host, query and fragment are dropped. The
        // prefix test is case-sensitive.
        if(isHttpUrl(uri)) {
            stdFormat = url2Path(uri);
        }
        // For example, img/a.jpg becomes /img/a.jpg, while /img/a.jpg is left as it is.
        if(StringUtils.isNotEmpty(stdFormat) && !stdFormat.startsWith("/")) {
            stdFormat = "/" + stdFormat;
        }
        return stdFormat;
    }

    public static Boolean isHttpUrl(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public static String url2Path(String url) {
        try {
            URL u = new URL(url);
            return u.getPath();
        } catch (MalformedURLException e) {
            return "";
        }

    }
}
