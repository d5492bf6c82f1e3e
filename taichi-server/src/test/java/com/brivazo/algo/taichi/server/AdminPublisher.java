package com.brivazo.algo.taichi.server;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.publish.biz.PublishAdmin;
import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;

import java.util.Collections;

/**
 * The admin's side of a publish, run by TaichiServerTest in a JVM of its own (as the admin runs):
 * each argument is {"type", "role", "env", "body"}; the body's "name" (else "configKey") is its key.
 * Prints one "PUBLISHED {success, errorMsg}" line per argument.
 */
public class AdminPublisher {

    public static void main(String[] args) {
        for (String arg : args) {
            JSONObject item = JSONObject.parseObject(arg);
            JSONObject body = item.getJSONObject("body");
            Header header = new Header();
            header.setTypeName(item.getString("type"));
            header.setKeys(new String[] {body.getString(body.containsKey("name") ? "name" : "configKey")});
            Content content = new Content().setHeader(header).setBody(body.toJSONString());
            PubResult result = PublishAdmin.getInstance().publish(Collections.singleton(item.getString("role")), content, 30000L, item.getString("env"));
            System.out.println("PUBLISHED " + JSONObject.toJSONString(result));
        }
        System.exit(0);
    }
}
