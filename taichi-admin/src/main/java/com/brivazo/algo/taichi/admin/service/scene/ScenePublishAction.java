/*
 * Publish action for scenes, called with a PublishContext for each lifecycle step. Only pre and
 * online do work. Each loads the scenes for the context ids and sends every scene to PublishAdmin
 * as a Content. The header holds the type "scene" and the scene name as its single key, and the
 * body is the scene's publish string. The step then records the new status. The other steps leave
 * state untouched.
 */
package com.brivazo.algo.taichi.admin.service.scene;

import com.brivazo.algo.taichi.admin.service.common.publish.PublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.scene.entity.TaichiScene;
import com.brivazo.algo.taichi.admin.service.scene.service.TaichiSceneService;
import com.brivazo.algo.taichi.publish.biz.PublishAdmin;
import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScenePublishAction implements PublishAction {

    private static final String TYPE_NAME = "scene";

    @Autowired
    private TaichiSceneService taichiSceneService;

    @Override
    public void before(PublishContext context) {

    }

    @Override
    public void pre(PublishContext context) {
        List<TaichiScene> taichiScenes = taichiSceneService.searchTaichiScene(context.fetchListIds());
        PublishAdmin admin = PublishAdmin.getInstance();
        // One publish per scene. A failure throws and stops the loop, so scenes before it stay
        // published and marked PRE while the rest are untouched.
        for (TaichiScene taichiScene : taichiScenes) {
            Content content = new Content();
            Header header = new Header();
            header.setTypeName(TYPE_NAME);
            header.setKeys(new String[] {taichiScene.getName()});
            content.setHeader(header);
            content.setBody(taichiScene.toPublishString());
            // Sent to roles_pre with the "pre" tag. The online step differs only in roles_online,
            // the "online" tag and the status it writes.
            PubResult pubResult = admin.publish(roles_pre, content, 3000, "pre");
            if (!pubResult.isSuccess()) {
                throw new RuntimeException(pubResult.getErrorMsg());
            }
            // Status is written only after a successful publish, and each update goes through the
            // single-id path as its own bulk query.
            taichiSceneService.updateTaichiSceneStatus(taichiScene.getId(), StatusEnum.PRE);
        }
    }

    @Override
    public void evaluate(PublishContext context) {
        // do nothing
    }

    @Override
    public void online(PublishContext context) {
        // Re-reads the scenes, so the body sent online reflects their currently stored state.
        List<TaichiScene> taichiScenes = taichiSceneService.searchTaichiScene(context.fetchListIds());
        PublishAdmin admin = PublishAdmin.getInstance();
        for (TaichiScene taichiScene : taichiScenes) {
            Content content = new Content();
            Header header = new Header();
            header.setTypeName(TYPE_NAME);
            header.setKeys(new String[] {taichiScene.getName()});
            content.setHeader(header);
            content.setBody(taichiScene.toPublishString());
            PubResult pubResult = admin.publish(roles_online, content, 3000, "online");
            if (!pubResult.isSuccess()) {
                throw new RuntimeException(pubResult.getErrorMsg());
            }
            taichiSceneService.updateTaichiSceneStatus(taichiScene.getId(), StatusEnum.ONLINE);
        }
    }

    @Override
    public void cancel(PublishContext context) {

    }

    @Override
    public void after(PublishContext context) {

    }
}
