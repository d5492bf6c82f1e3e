/*
 * Holder pairing a publish Header with its body text. Both setters return this, so header and body
 * can be set in one chained expression.
 */
package com.brivazo.algo.taichi.publish.domain;

/**
 * 一次发布的内容: header 标识类型、键和版本, body 是发布的配置正文
 */
public class Content {

    private Header header;

    private String body;

    public Header getHeader() {
        return header;
    }

    public Content setHeader(Header header) {
        this.header = header;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Content setBody(String body) {
        this.body = body;
        return this;
    }
}
