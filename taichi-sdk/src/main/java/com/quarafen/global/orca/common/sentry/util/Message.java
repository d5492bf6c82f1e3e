/*
 * Holds one alarm's recipient, title, text and type, fixed at construction. toString builds an
 * ordered JSONObject, so the body lists to, title, message and type in that order.
 */
package com.quarafen.global.orca.common.sentry.util;

import com.alibaba.fastjson.JSONObject;

/**
 * One alarm; toString gives the JSON body posted to the alarm service.
 */
public class Message {
    private final String to;
    private final String title;
    private final String message;
    private final int type;

    public Message(String to, String title, String message, int type) {
        this.to = to;
        this.title = title;
        this.message = message;
        this.type = type;
    }

    @Override
    public String toString() {
        JSONObject body = new JSONObject(true);
        body.put("to", to);
        body.put("title", title);
        body.put("message", message);
        body.put("type", type);
        return body.toJSONString();
    }
}
