/*
 * Service over OperatorRepository for operators: find one by exact name through query-by-example,
 * fetch by ids or all, save, and set status together with an update time in epoch seconds. A
 * status change for one id is routed through the list version, so both share one repository query.
 */
package com.brivazo.algo.taichi.admin.service.operator.service.impl;

import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperator;
import com.brivazo.algo.taichi.admin.service.operator.repository.OperatorRepository;
import com.brivazo.algo.taichi.admin.service.operator.service.TaichiOperatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Service;

@Service
public class TaichiOperatorServiceImpl implements TaichiOperatorService {
    @Autowired
    private OperatorRepository operatorRepository;

    public TaichiOperator getScriptByName(String name) {
        TaichiOperator taichiOperator = new TaichiOperator();
        taichiOperator.setName(name);
        Example<TaichiOperator> example = Example.of(taichiOperator);
        Optional<TaichiOperator> targetTaichiScript = this.operatorRepository.findOne(example);
        // Optional.get throws NoSuchElementException when no operator has this name, and findOne
        // itself throws if more than one row matches the example.
        return targetTaichiScript.get();
    }

    @Override
    public List<TaichiOperator> searchTaichiOperator(List<Integer> ids) {
        return operatorRepository.findAllById(ids);
    }

    @Override
    public void updateOperatorStatus(List<Integer> ids, StatusEnum statusEnum) {
        // Epoch milliseconds divided by 1000 and cast to int give the stored update time in
        // seconds.
        operatorRepository.updateStatus(statusEnum.getValue(), (int) (System.currentTimeMillis() / 1000), ids);
    }

    @Override
    public void updateOperatorStatus(Integer id, StatusEnum statusEnum) {
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        updateOperatorStatus(ids, statusEnum);
    }

    @Override
    public List<TaichiOperator> getAllTaichiOperator() {
        return operatorRepository.findAll();
    }

    @Override
    public void updateOperator(TaichiOperator taichiOperator) {
        operatorRepository.save(taichiOperator);
    }
}
