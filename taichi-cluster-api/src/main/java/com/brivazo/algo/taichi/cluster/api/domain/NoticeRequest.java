/*
 * Notice exchanged between nodes, carrying an id, the triggering node, birth and expiry
 * timestamps, a tag and a content string, with fastjson conversion.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NoticeRequest {

    // 通知的唯一id
    private String noticeId;

    // 通知的触发节点id
    private String triggerNodeId;

    // 通知的生成时间
    private long bornTime;
    // 通知的失效时间
    private long expiredTime;

    // 通知的tag，用于区分通知类型
    private String tag;
    // 通知的具体内容
    private String content;

    public static NoticeRequest clone(NoticeRequest other){
        return new NoticeRequest(
                other.noticeId,
                other.triggerNodeId,
                other.bornTime,
                other.expiredTime,
                other.tag,
                other.content
        );
    }

    // 返回毫秒值
    public long timeoutInMillis(){
        // Total lifetime, e.g. born at 1000 and expiring at 4000 gives 3000.
        return expiredTime - bornTime;
    }

    public long timeToLive(){
        // An expiry of zero or less is reported as -1. Otherwise this returns the milliseconds
        // remaining from now, which turn negative once expiry has passed.
        return expiredTime <= 0 ? -1 : expiredTime - System.currentTimeMillis();
    }


    public static NoticeRequest fromJsonString(String json){
        // Unlike NodeInfo, the parsed result is not validated here.
        return JSONObject.parseObject(json, NoticeRequest.class);
    }

    public String toJSONString(){
        return JSONObject.toJSONString(this);
    }

    public byte[] toJSONBytes(){
        return JSONObject.toJSONBytes(this);
    }
}
