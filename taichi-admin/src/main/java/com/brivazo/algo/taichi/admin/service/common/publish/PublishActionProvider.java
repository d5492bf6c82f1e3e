/*
 * Maps a business key, taken from PublishContext, to the Spring bean implementing PublishAction
 * for it. StateMachineProcesser calls getAction for every lifecycle step, so adding a business
 * type means injecting its action here and adding a case. All seven actions are injected fields,
 * and one provider instance returns the same beans on every call.
 */
package com.brivazo.algo.taichi.admin.service.common.publish;

import com.brivazo.algo.taichi.admin.service.abtest.service.publish.AbExptPublishAction;
import com.brivazo.algo.taichi.admin.service.abtest.service.publish.AbRegionPublishAction;
import com.brivazo.algo.taichi.admin.service.abtest.service.publish.AbScenePublishAction;
import com.brivazo.algo.taichi.admin.service.operator.OperatorConfigPublishAction;
import com.brivazo.algo.taichi.admin.service.operator.OperatorPublishAction;
import com.brivazo.algo.taichi.admin.service.scene.ScenePublishAction;
import com.brivazo.algo.taichi.admin.service.solution.SolutionPublishAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublishActionProvider {

    @Autowired
    private AbScenePublishAction abScenePublishAction;

    @Autowired
    private AbRegionPublishAction abRegionPublishAction;

    @Autowired
    private AbExptPublishAction abExptPublishAction;

    @Autowired
    private OperatorPublishAction operatorPublishAction;

    @Autowired
    private OperatorConfigPublishAction operatorConfigPublishAction;

    @Autowired
    private ScenePublishAction scenePublishAction;

    @Autowired
    private SolutionPublishAction solutionPublishAction;

    /**
     * Matching is exact and case-sensitive. "abtestScene" and "scene" are different keys that
     * reach different actions. An unknown key throws RuntimeException("invalid business"), and a
     * null key throws NullPointerException because a String switch hashes its argument.
     */
    public PublishAction getAction(String business) {
        switch (business) {
            case "abtestScene":
                return abScenePublishAction;
            case "abtestRegion":
                return abRegionPublishAction;
            case "abtestExpt":
                return abExptPublishAction;
            case "scene":
                return  scenePublishAction;
            case "solution":
                return solutionPublishAction;
            case "operator":
                return operatorPublishAction;
            case "operatorConfig":
                return operatorConfigPublishAction;
            default:
                throw new RuntimeException("invalid business");
        }
    }

}
