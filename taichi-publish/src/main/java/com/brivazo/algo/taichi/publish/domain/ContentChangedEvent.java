/*
 * Plain bean carrying key, latest path, type name, new content and event type, each set and read
 * unchanged, with nothing derived. Per the notes on its fields, a delete event leaves the path and
 * content empty. The class comment says publishers send it to subscribers as JSON, so these
 * property names form that message.
 */
package com.brivazo.algo.taichi.publish.domain;

/**
 * 内容变更事件, 由发布方以 JSON 通知订阅方
 */
public class ContentChangedEvent {

    // 键, 多个键以 Keys.marshal 拼接
    private String key;

    // lastest 路径, 删除事件时为空
    private String uri;

    private String typeName;

    // 新的内容, 删除事件时为空串
    private String content;

    private EventType eventType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }
}
