/*
 * Publishes A/B experiments to the store in two steps. pre and online each load the experiments
 * for the context ids and write each one's publish string under a path of group root, scene,
 * region and experiment name. Each experiment is then marked PRE or ONLINE. The steps differ only
 * in the flag passed to AbTestZkPathBuilder (false for pre, true for online), so the same
 * experiment lands under two separate roots. before, evaluate, cancel and after do nothing.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service.publish;

import com.brivazo.algo.taichi.abtest.core.store.AbTestZkPathBuilder;
import com.brivazo.algo.taichi.abtest.core.store.ZkStoreUtil;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestExperiment;
import com.brivazo.algo.taichi.admin.service.abtest.service.ExperimentService;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AbExptPublishAction implements PublishAction {

    @Autowired
    private ExperimentService experimentService;

    @Override
    public void before(PublishContext context) {

    }

    @Override
    public void pre(PublishContext context) {
        List<AbTestExperiment> abTestExperiments = experimentService.searchAbTestExperiment(context.getIds());
        abTestExperiments.forEach(experiment -> {
            AbTestZkPathBuilder preAbTestZkPathBuilder = new AbTestZkPathBuilder(experiment.getGroupName(), false);
            String preRootPath = preAbTestZkPathBuilder.getRootPath();
            // For root R, scene "s1", region "r1" and experiment "e1" the path is "R/s1/r1/e1";
            // two experiments with equal names in the same region share one path.
            String path = String.format("%s/%s/%s/%s", preRootPath, experiment.getSceneName(), experiment.getRegionName(), experiment.getName());
            ZkStoreUtil.getZkStoreUtil().write(path, experiment.toPublishString());

            // Status is updated per experiment right after its own write, so if a later write
            // throws, earlier experiments are already PRE while the rest keep their old status.
            experimentService.updateExperimentStatus(experiment.getId(), StatusEnum.PRE);
        });
    }

    @Override
    public void evaluate(PublishContext context) {
    }

    @Override
    public void online(PublishContext context) {
        List<AbTestExperiment> abTestExperiments = experimentService.searchAbTestExperiment(context.getIds());
        abTestExperiments.forEach(experiment -> {
            // true selects the online root, so online writes never overwrite the pre copy written
            // by pre.
            AbTestZkPathBuilder onlineAbTestZkPathBuilder = new AbTestZkPathBuilder(experiment.getGroupName(), true);
            String onlineRootPath = onlineAbTestZkPathBuilder.getRootPath();
            String path = String.format("%s/%s/%s/%s", onlineRootPath, experiment.getSceneName(), experiment.getRegionName(), experiment.getName());
            ZkStoreUtil.getZkStoreUtil().write(path, experiment.toPublishString());

            experimentService.updateExperimentStatus(experiment.getId(), StatusEnum.ONLINE);
        });
    }

    @Override
    public void cancel(PublishContext context) {

    }

    @Override
    public void after(PublishContext context) {

    }
}
