package com.brivazo.algo.taichi.common.domain;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Result of a call handed back to its caller; as JSON it carries {@code ret} and {@code msg}.
 */
public class InvokeRet {
    @JSONField(name = "ret")
    private boolean success;
    private String msg;

    public InvokeRet() {
    }

    public InvokeRet(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
