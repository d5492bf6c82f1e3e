/*
 * Builds URL query strings and wraps java.net URL encoding and decoding in UTF-8.
 * assembleIntactUrl calls assembleParamMapToUrlParamString, which encodes each value through
 * rawURLEncode. The encode and decode helpers log and return null only on
 * UnsupportedEncodingException, which UTF-8 does not raise because every Java platform must
 * support it.
 */
package com.brivazo.algo.taichi.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLUtil {

  private static final Logger log = LoggerFactory.getLogger(URLUtil.class);

  public static final String URLUTIL_DEFAULTCHARST = "UTF-8";

  /**
   * Keys are joined exactly as given and only values are encoded, in the map's iteration order. A
   * null or empty map gives "". A null value throws NullPointerException from URLEncoder.
   */
  public static String assembleParamMapToUrlParamString(Map<String, String> kv) {
    if (null != kv && !kv.isEmpty()) {
      List<String> kvList = new ArrayList<String>();
      for (Entry<String, String> entry : kv.entrySet()) {
        kvList.add(entry.getKey() + "=" + URLUtil.rawURLEncode(entry.getValue()));
      }
      return StringUtils.join(kvList, "&");
    }
    return "";
  }

  /**
   * A null or blank requestUrl yields "" even when there are params. Otherwise the untrimmed URL
   * is returned, with "?" and the parameters appended only when there are any.
   */
  public static String assembleIntactUrl(String requestUrl, Map<String, String> kv) {
    String result = "";
    String paramString = URLUtil.assembleParamMapToUrlParamString(kv);
    if (null != requestUrl && !StringUtils.isEmpty(requestUrl.trim())) {
      if (!StringUtils.isEmpty(paramString)) {
        result = requestUrl + "?" + paramString;
      } else {
        result = requestUrl;
      }
    }
    return result;
  }

  /**
   * Form encoding, so spaces become '+', unlike rawURLEncode.
   */
  public static String defaultURLEncode(String url) {
    try {
      return URLEncoder.encode(url, URLUTIL_DEFAULTCHARST);
    } catch (UnsupportedEncodingException e) {
      log.error("ssException : defaultURLDecode exception  {}, {}", e.toString(),
          e.getStackTrace());
    }
    return null;
  }

  public static String defaultURLDecode(String url) {
    try {
      return URLDecoder.decode(url, URLUTIL_DEFAULTCHARST);
    } catch (UnsupportedEncodingException e) {
      log.error("ssError : defaultURLDecode error  {}, {}", e.toString(), e.getStackTrace());
    }
    return null;
  }

  // Percent-encodes like RFC 3986: spaces as %20, '*' escaped, '~' kept literal
  public static String rawURLEncode(String url) {
    try {
      // URLEncoder turns a literal '+' into %2B, so any '+' left in its output stands for a space.
      // Example: "a b*~" encodes to "a+b*%7E" and ends as "a%20b%2A~".
      return URLEncoder.encode(url, URLUTIL_DEFAULTCHARST).replace("*", "%2A").replace("+", "%20")
          .replace("%7E", "~");
    } catch (UnsupportedEncodingException e) {
      log.error("ssError : rawURLEncode error  {}, {}", e.toString(), e.getStackTrace());
    }
    return null;
  }

  /**
   * Behaves the same as defaultURLDecode, so a '+' also decodes to a space.
   */
  public static String rawURLDecode(String url) {
    try {
      return URLDecoder.decode(url, URLUTIL_DEFAULTCHARST);
    } catch (UnsupportedEncodingException e) {
      log.error("ssError : rawURLDecode error  {}, {}", e.toString(), e.getStackTrace());
    }
    return null;
  }

}
