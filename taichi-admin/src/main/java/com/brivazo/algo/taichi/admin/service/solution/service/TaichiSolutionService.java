/*
 * Contract for looking up, listing, saving, changing the status of and publishing solution
 * records. Status can be set for one id or for a list; the implementation gives every listed id
 * the same status and the same update time.
 */
package com.brivazo.algo.taichi.admin.service.solution.service;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.solution.entity.TaichiSolution;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.List;

public interface TaichiSolutionService {
     List<TaichiSolution> searchTaichiSolution(List<Integer> solutionIds);
     /**
      * Ids with no matching record are dropped from the result.
      */
     List<String> searchTaichiSolutionNames(List<Integer> solutionIds);
     void updateTaichiSolutionStatus(List<Integer> solutionIds, StatusEnum statusEnum);
     void updateTaichiSolutionStatus(Integer solutionId, StatusEnum statusEnum);
     List<TaichiSolution> getAllTaichiSolution();
     void updateTaichiSolution(TaichiSolution taichiSolution);
     InvokeRet publish(JSONObject param);

}
