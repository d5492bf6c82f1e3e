/*
 * Contract for creating an A/B test group from JSON request data.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service;

import com.alibaba.fastjson.JSONObject;

public interface GroupService {

    void createGroup(JSONObject groupInfo);

}
