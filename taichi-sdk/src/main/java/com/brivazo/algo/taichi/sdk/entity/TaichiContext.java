/*
 * Per-request state shared by processing steps: set-once identifiers, the parsed request, a result
 * object, experiment ids, a keyed map for passing values between operators, and system extras.
 * Maps and the experiment list are concurrent collections, so parallel steps can write to them.
 * initParam must run before debugInfo calls, because it alone turns on debug mode.
 */
package com.brivazo.algo.taichi.sdk.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brivazo.algo.taichi.sdk.util.EnvUtil;
import lombok.Getter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaichiContext {
    @Getter private long startTime;
    @Getter private String signId;
    @Getter private TaichiParam taichiParam;
    /**
     * Starts as a success result and is never replaced, only mutated through its own methods.
     */
    @Getter private final TaichiResult taichiResult = TaichiResult.successResult();
    /**
     * ConcurrentHashMap rejects null keys and values, which is why putOperatorParam filters them
     * out.
     */
    private final ConcurrentHashMap<String, Object> operatorContext = new ConcurrentHashMap<>();
    //主实验ID
    @Getter private String mainExpId;
    //分层实验ID
    @Getter private final List<String> stratifiedExpIdList = new CopyOnWriteArrayList<>();
    private Map<String, Object> debugInfo;
    private boolean debug = false;
    private Map<String, Object> systemExtra = new ConcurrentHashMap<>();

    @Override
    public String toString() {
        // Repeated references are written out in full instead of as fastjson reference markers.
        return JSONObject.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect);
    }

    public void initStartTime(long startTime) {
        // Zero means unset, so the first non-zero call wins; passing 0 leaves it open for a later
        // call.
        if (this.startTime == 0) {
            this.startTime = startTime;
        }
    }

    public void initSignId(String signId) {
        // Null means unset; the first non-null value is kept and later calls are ignored.
        if (this.signId == null) {
            this.signId = signId;
        }
    }

    public void initMainExpId(String mainExpId) {
        if (this.mainExpId == null) {
            this.mainExpId = mainExpId;
        }
    }

    public void initParam(TaichiParam param) {
        // Unlike the other init methods, a second call throws; param must be non-null since
        // isDebug is read.
        if (taichiParam == null) {
            taichiParam = param;
            if (param.isDebug()) {
                debug = true;
                // Allocated only here, so debugInfoAsMap returns null when debug is off.
                debugInfo = new ConcurrentHashMap<>();
            }
        } else {
            throw new RuntimeException("对Context进行了错误的初始化调用！");
        }
    }

    public void addStratifiedExpId(String expId) {
        stratifiedExpIdList.add(expId);
    }

    public boolean isDebugMode() {
        return debug;
    }

    public void debugInfo(String key, Object info) {
        if (debug) {
            // Serializing and reparsing stores a JSON snapshot, so later changes to info are not
            // reflected.
            debugInfo.put(key, JSON.parse(JSON.toJSONString(info)));
        }
    }

    public Map<String, Object> debugInfoAsMap() {
        return this.debugInfo;
    }

    /**
     * Missing keys throw; the unchecked cast means a wrong type surfaces as ClassCastException at
     * the caller.
     */
    public <T extends Object> T getOperatorParam(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException();
        }
        Object param = operatorContext.get(key);
        if (param == null) {
            throw new IllegalStateException(String.format("cannot get key [%s] from context!", key));
        }
        return (T)param;
    }
    /**
     * Same lookup, but absent keys yield null instead of throwing.
     */
    public <T extends Object> T getOperatorParamOptional(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException();
        }
        Object param = operatorContext.get(key);
        return param != null ? (T)param : null;
    }

    public void putOperatorParam(String key, Object val) {
        // Null or blank keys and null values are silently dropped, so a later getOperatorParam on
        // that key throws.
        if (key != null && !key.trim().isEmpty() && val != null) {
            this.operatorContext.put(key, val);
        }
    }

    public void putOperatorParamWithEmptyList(String key) {
        // Stores a fresh empty list so getOperatorParam finds the key instead of throwing; the key
        // is not validated.
        this.operatorContext.put(key, new ArrayList<>(0));
    }

    public void putOperatorParamWithEmptyMap(String key) {
        this.operatorContext.put(key, new HashMap<>(0));
    }

    public boolean canPredict() {
        // Delegates to EnvUtil and uses no state of this context.
        return EnvUtil.canPredict();
    }

    public void putSystemExtra(String key, Object object) {
        // Backed by ConcurrentHashMap, so a null key or value throws NullPointerException.
        this.systemExtra.put(key, object);
    }

    public Object getSystemExtraVal(String key) {
        return this.systemExtra.get(key);
    }

}
