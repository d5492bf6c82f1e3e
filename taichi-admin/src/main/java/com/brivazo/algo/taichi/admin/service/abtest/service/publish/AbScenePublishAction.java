/*
 * Publishes A/B scenes to the store. pre and online load the scenes for the context ids and write
 * each one's publish string to a path of group root plus scene name. Each scene is then marked PRE
 * or ONLINE through the scene service, which also records the update time. The steps differ only
 * in the root flag; before, evaluate, cancel and after do nothing. SceneServiceImpl.deploy calls
 * pre and then online on this bean directly.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service.publish;

import com.brivazo.algo.taichi.abtest.core.store.AbTestZkPathBuilder;
import com.brivazo.algo.taichi.abtest.core.store.ZkStoreUtil;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestScene;
import com.brivazo.algo.taichi.admin.service.abtest.service.SceneService;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AbScenePublishAction implements PublishAction {

    /**
     * The same service supplies the scenes to publish and records their new status.
     */
    @Autowired
    private SceneService sceneService;

    @Override
    public void before(PublishContext context) {

    }

    @Override
    public void pre(PublishContext context) {
        List<AbTestScene> abTestScenes = sceneService.searchAbTestScene(context.fetchListIds());
        abTestScenes.forEach(scene -> {
            AbTestZkPathBuilder preAbTestZkPathBuilder = new AbTestZkPathBuilder(scene.getGroupName(), false);
            String preRootPath = preAbTestZkPathBuilder.getRootPath();
            // For root R and scene "home" the path is "R/home", so scenes in one group need
            // distinct names.
            String path = String.format("%s/%s", preRootPath, scene.getName());
            ZkStoreUtil.getZkStoreUtil().write(path, scene.toPublishString());

            // Updated per scene right after its write; a failure partway leaves earlier scenes PRE
            // and later ones unchanged.
            sceneService.updateSceneStatus(scene.getId(), StatusEnum.PRE);
        });
    }

    @Override
    public void evaluate(PublishContext context) {

    }

    @Override
    public void online(PublishContext context) {
        List<AbTestScene> abTestScenes = sceneService.searchAbTestScene(context.fetchListIds());
        abTestScenes.forEach(scene -> {
            AbTestZkPathBuilder onlineAbTestZkPathBuilder = new AbTestZkPathBuilder(scene.getGroupName(), true);
            String onlineRootPath = onlineAbTestZkPathBuilder.getRootPath();
            String path = String.format("%s/%s", onlineRootPath, scene.getName());
            ZkStoreUtil.getZkStoreUtil().write(path, scene.toPublishString());

            sceneService.updateSceneStatus(scene.getId(), StatusEnum.ONLINE);
        });
    }

    @Override
    public void cancel(PublishContext context) {

    }

    @Override
    public void after(PublishContext context) {

    }
}
