/*
 * Implements the solution service as a thin layer over TaichiSolutionRepository for reads, saves
 * and status changes, and stamps each status change with the current Unix time in seconds.
 * Publishing does not touch the repository here. It turns a JSON request into a PublishContext
 * tagged with business "solution" and hands it, with the current status and the requested action,
 * to the shared StateMachine. The outcome is reported as an InvokeRet instead of a thrown
 * exception.
 */
package com.brivazo.algo.taichi.admin.service.solution.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.StateMachine;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.solution.entity.TaichiSolution;
import com.brivazo.algo.taichi.admin.service.solution.repository.TaichiSolutionRepository;
import com.brivazo.algo.taichi.admin.service.solution.service.TaichiSolutionService;
import com.brivazo.algo.taichi.common.domain.InvokeRet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaichiSolutionServiceImpl implements TaichiSolutionService {

    @Autowired
    private StateMachine stateMachine;

    @Autowired
    private TaichiSolutionRepository taichiSolutionRepository;

    @Override
    public  List<TaichiSolution> searchTaichiSolution(List<Integer> solutionIds) {
        return taichiSolutionRepository.findAllById(solutionIds);
    }

    @Override
    public List<String> searchTaichiSolutionNames(List<Integer> solutionIds) {
        List<String> ret=new ArrayList<>();
        // findAllById returns only records that exist, so the names list can be shorter than
        // solutionIds.
        List<TaichiSolution> taichiSolutions = taichiSolutionRepository.findAllById(solutionIds);
        if(CollectionUtils.isNotEmpty(taichiSolutions)){
            ret=taichiSolutions.stream().map(TaichiSolution::getName).collect(Collectors.toList());

        }
        return ret;
    }

    @Override
    public void updateTaichiSolutionStatus(List<Integer> solutionIds,StatusEnum statusEnum) {
        // Both overloads store the time as int seconds since the epoch, the same unit the
        // controllers write into updated.
        taichiSolutionRepository.updateStatus(statusEnum.getValue(),(int)(System.currentTimeMillis()/1000),solutionIds);
    }


    @Override
    public void updateTaichiSolutionStatus(Integer solutionId, StatusEnum statusEnum) {
        // Wraps the single id in a list so that one bulk update query serves both overloads.
        List<Integer> solutionIds= new ArrayList<>();
        solutionIds.add(solutionId);
        taichiSolutionRepository.updateStatus(statusEnum.getValue(),(int)(System.currentTimeMillis()/1000),solutionIds);

    }

    @Override
    public List<TaichiSolution> getAllTaichiSolution() {
        return taichiSolutionRepository.findAll();
    }

    @Override
    public void updateTaichiSolution(TaichiSolution taichiSolution) {
        taichiSolutionRepository.save(taichiSolution);
    }


    @Override
    public  InvokeRet publish(JSONObject param) {
        String status=param.getString("status");
        String action=param.getString("action");
        JSONArray idArray=param.getJSONArray("ids");
        // Ids arrive as a JSON array and are read as Long, while the repository uses Integer ids;
        // the state machine receives the Long list.
        List<Long> ids =new ArrayList<>();
        for(int i=0;i<idArray.size();i++){
            ids.add(idArray.getLong(i));
        }
        String comment=param.getString("comment");
        // An empty ids array ends here with a failure result, before any call to the state
        // machine.
        if (CollectionUtils.isEmpty(ids)) {
            return new InvokeRet(false,"发布失败。ids is empty");
        }
        try {
            PublishContext publishContext=new PublishContext().setBusiness("solution").setIds(ids).setComment(comment);
            stateMachine.handleEventWithState(status,action, publishContext);
            return new InvokeRet(true,"success");
        }catch (Exception e){
            return new InvokeRet(false,"发布失败。"+e.getMessage());

        }

    }

}
