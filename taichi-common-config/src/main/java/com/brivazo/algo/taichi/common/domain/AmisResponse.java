/*
 * Plain holder of status, message and JSON payload with getters and setters. Neither constructor
 * sets data, so it stays null until setData runs.
 */
package com.brivazo.algo.taichi.common.domain;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply of the admin's HTTP endpoints: status 0 means success, -1 failure.
 */
public class AmisResponse {
    private int status;
    private String msg;
    private JSONObject data;

    /**
     * Leaves msg null and status at the int default of 0, which the class comment reads as
     * success.
     */
    public AmisResponse() {
    }

    public AmisResponse(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
