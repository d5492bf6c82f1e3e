/*
 * Carries the outcome of a publish or delete: a success flag plus an error message, which callers
 * read when the flag is false.
 */
package com.brivazo.algo.taichi.publish.domain;

/**
 * 发布结果
 */
public class PubResult {

    private boolean success;

    private String errorMsg;

    public PubResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
