/*
 * Service contract for operators; OperatorPublishAction fetches operators by id and changes status
 * per id, while the other methods list all operators, update one, or set status for a list.
 */
package com.brivazo.algo.taichi.admin.service.operator.service;

import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperator;

import java.util.List;

public interface TaichiOperatorService {

    List<TaichiOperator> searchTaichiOperator(List<Integer> operatorIds);

    void updateOperatorStatus(List<Integer> operatorIds, StatusEnum newStatus);

    void updateOperatorStatus(Integer operatorId, StatusEnum newStatus);

    List<TaichiOperator> getAllTaichiOperator();


    void updateOperator(TaichiOperator operator);

}
