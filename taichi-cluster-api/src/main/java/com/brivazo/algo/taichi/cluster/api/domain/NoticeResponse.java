package com.brivazo.algo.taichi.cluster.api.domain;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer to a NoticeRequest. Its JSON carries the request under "noticeRequest", which is how a
 * receiver tells a response from a request.
 */
@Data
@NoArgsConstructor
public class NoticeResponse {

    // 对应的通知请求
    private NoticeRequest noticeRequest;

    // 处理是否成功
    private boolean success;

    // 成功时的返回数据
    private String data;

    // 失败时的错误信息
    private String error;

    public static NoticeResponse success(NoticeRequest noticeRequest, String data) {
        NoticeResponse noticeResponse = new NoticeResponse();
        noticeResponse.setNoticeRequest(noticeRequest);
        noticeResponse.setSuccess(true);
        noticeResponse.setData(data);
        return noticeResponse;
    }

    public static NoticeResponse failed(NoticeRequest noticeRequest, String error) {
        NoticeResponse noticeResponse = new NoticeResponse();
        noticeResponse.setNoticeRequest(noticeRequest);
        noticeResponse.setSuccess(false);
        noticeResponse.setError(error);
        return noticeResponse;
    }

    public byte[] toJSONBytes() {
        return JSONObject.toJSONBytes(this);
    }
}
