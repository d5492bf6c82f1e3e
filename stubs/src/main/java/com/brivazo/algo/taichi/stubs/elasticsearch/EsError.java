// Part of the stand-in for an Elasticsearch server, used by the SDK (taichi-sdk) and its tests.
package com.brivazo.algo.taichi.stubs.elasticsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Part of the Elasticsearch stand-in used by the SDK (taichi-sdk): an error answered in
 * Elasticsearch's error body form {"error":{"root_cause":[…],"type":…,"reason":…},"status":…}.
 */
final class EsError extends RuntimeException {

    final int status;
    final String type;
    final String index;

    EsError(int status, String type, String reason) {
        this(status, type, reason, null);
    }

    EsError(int status, String type, String reason, String index) {
        super(reason);
        this.status = status;
        this.type = type;
        this.index = index;
    }

    static EsError indexNotFound(String index) {
        return new EsError(404, "index_not_found_exception", "no such index [" + index + "]", index);
    }

    JSONObject cause() {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", getMessage());
        if (index != null) {
            cause.put("index_uuid", "_na_");
            cause.put("index", index);
        }
        return cause;
    }

    JSONObject body() {
        JSONObject error = cause();
        JSONArray rootCause = new JSONArray();
        rootCause.add(cause());
        error.put("root_cause", rootCause);
        JSONObject body = new JSONObject(true);
        body.put("error", error);
        body.put("status", status);
        return body;
    }
}
