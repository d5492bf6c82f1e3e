/*
 * Request parameters with Lombok-generated accessors plus identity helpers. A positive uid wins
 * over did; params is created lazily by appendParam.
 */
package com.brivazo.algo.taichi.sdk.entity;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class TaichiParam {
    //Request Header
    private Map<String, Object> header;
    private String code;
    private String did;
    private Long uid;
    private String uuid_did;
    private List<Long> userLoc = new ArrayList<>();
    private String platform;

    //分页
    private int offset;
    private int rows;
    private String fl;
    private String uq = "";

    private Map<String, Object> params;
    private String context;

    private String sessionClientId;
    private int timeout;
    private boolean debug = false;

    public boolean selfCheck() {
        // For example, null or "  " yields false; any non-blank code yields true.
        return !(null == code || "".equals(code.trim()));
    }

    public String getDid() {
        return did;
    }
    public Long getUid() {
        return uid;
    }
    /**
     * For example, uid 42 gives "42"; uid null or 0 falls back to did, which may be null or blank;
     * uidOrDid returns the same.
     */
    public String getUserIdentity() {
        String identityInfo = getDid();
        if (getUid() != null && getUid() > 0L) {
            identityInfo = getUid().toString();
        }
        return identityInfo;
    }

    /**
     * 附加参数
     *
     * @param name  参数名称
     * @param value 参数值
     */
    public void appendParam(String name, Object value) {
        // Created on first append; a map set earlier via setParams is mutated in place.
        if (null == params) {
            params = new HashMap<>();
        }
        params.put(name, value);
    }

    public boolean hasUid() {
        return uid != null && uid > 0L;
    }

    public boolean hasDid() {
        // Blank did counts as absent here, though getUserIdentity still returns it.
        return did != null && !did.trim().isEmpty();
    }

    public boolean hasIdentity() {
        return hasUid() || hasDid();
    }

    public String uidOrDid() {
        if (hasUid()) return getUid().toString();
        return getDid();
    }

}
