/*
 * Thin service over OperatorConfigRepository for operator configs: lookup by ids or by operator
 * name, saving a whole entity, and bulk status changes that also stamp an update time. The
 * single-id status update wraps its id in a list and delegates to the list version, so both paths
 * share one repository query.
 */
package com.brivazo.algo.taichi.admin.service.operator.service.impl;

import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperatorConfig;
import com.brivazo.algo.taichi.admin.service.operator.repository.OperatorConfigRepository;
import com.brivazo.algo.taichi.admin.service.operator.service.TaichiOperatorConfigService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaichiOperatorConfigServiceImpl implements TaichiOperatorConfigService {

    @Autowired
    private OperatorConfigRepository operatorConfigRepository;

    @Override
    public List<TaichiOperatorConfig> searchTaichiOperatorConfig(List<Integer> ids) {
        return operatorConfigRepository.findAllById(ids);
    }

    @Override
    public void updateOperatorConfigStatus(List<Integer> ids, StatusEnum statusEnum) {
        // The update time is whole seconds since the epoch cast to int; for example
        // 1,700,000,123,456 ms becomes 1,700,000,123.
        operatorConfigRepository.updateStatus(statusEnum.getValue(), (int) (System.currentTimeMillis() / 1000), ids);
    }

    @Override
    public void updateOperatorConfigStatus(Integer id, StatusEnum statusEnum) {
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        updateOperatorConfigStatus(ids, statusEnum);
    }

    @Override
    public List<TaichiOperatorConfig> getAllTaichiOperatorConfig(String operator) {
        return operatorConfigRepository.findByOperatorName(operator);
    }

    @Override
    public void updateOperatorConfig(TaichiOperatorConfig taichiOperatorConfig) {
        operatorConfigRepository.save(taichiOperatorConfig);
    }
}
