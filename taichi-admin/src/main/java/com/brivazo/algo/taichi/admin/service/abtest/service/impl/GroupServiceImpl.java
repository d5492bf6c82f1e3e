/*
 * Creates an A/B test group from request JSON, copying its name, description and creator into a
 * new AbTestGroup and saving it.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestGroup;
import com.brivazo.algo.taichi.admin.service.abtest.repository.AbGroupRepository;
import com.brivazo.algo.taichi.admin.service.abtest.service.GroupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupServiceImpl implements GroupService {
    @Autowired
    private AbGroupRepository abGroupRepository;

    @Override
    public void createGroup(JSONObject groupInfo) {
        AbTestGroup abTestGroup = new AbTestGroup();
        abTestGroup.setName(groupInfo.getString("name"));
        // The description comes from the 'desc' key, whereas experiment requests use
        // 'description'.
        abTestGroup.setDescription(groupInfo.getString("desc"));
        abTestGroup.setCreater(groupInfo.getString("creater"));
        // Uses save rather than saveAndFlush, so the insert may wait until the transaction
        // flushes.
        abGroupRepository.save(abTestGroup);
    }
}
