/*
 * Service contract for operator configs; OperatorConfigPublishAction loads configs by id through
 * searchTaichiOperatorConfig and sets status per id through the single-id overload, while another
 * overload takes a list of ids.
 */
package com.brivazo.algo.taichi.admin.service.operator.service;

import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperatorConfig;

import java.util.List;

public interface TaichiOperatorConfigService {

    List<TaichiOperatorConfig> searchTaichiOperatorConfig(List<Integer> operatorConfigIds);

    void updateOperatorConfigStatus(List<Integer> operatorConfigIds, StatusEnum newStatus);

    void updateOperatorConfigStatus(Integer operatorConfigId, StatusEnum newStatus);

    List<TaichiOperatorConfig> getAllTaichiOperatorConfig(String operatorName);

    void updateOperatorConfig(TaichiOperatorConfig operatorConfig);

}
