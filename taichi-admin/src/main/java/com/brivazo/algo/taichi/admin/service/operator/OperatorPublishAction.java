/*
 * Publishes operators through the shared PublishAdmin instance in the pre and online steps. Each
 * operator whose id the context lists becomes Content with the operator's publish string as its
 * body. Its header carries the context's business name, the operator name as the single key, and
 * the operator's commit. After each successful send that operator's status becomes PRE or ONLINE,
 * and the first failure throws and stops the loop. The other lifecycle steps are empty.
 */
package com.brivazo.algo.taichi.admin.service.operator;

import com.brivazo.algo.taichi.admin.service.common.publish.PublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperator;
import com.brivazo.algo.taichi.admin.service.operator.service.TaichiOperatorService;
import com.brivazo.algo.taichi.publish.biz.PublishAdmin;
import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 发布算子 Action
 */
@Service
public class OperatorPublishAction implements PublishAction{

    @Autowired
    private TaichiOperatorService taichiOperatorService;

    @Override
    public void before(PublishContext context) {

    }

    @Override
    public void pre(PublishContext context) {
        List<TaichiOperator> taichiOperators = taichiOperatorService.searchTaichiOperator(context.fetchListIds());

        PublishAdmin publishAdmin = PublishAdmin.getInstance();

        for(TaichiOperator taichiOperator : taichiOperators) {
            // Unlike the config action, the header type comes from the context, so it is whatever
            // business the caller put there.
            Content content = new Content()
                    .setBody(taichiOperator.toPublishString())
                    .setHeader(new Header(context.getBusiness(), new String[]{taichiOperator.getName()}, taichiOperator.getCommit()));

            // The 3000 timeout argument and the pre tag match the config action's pre step.
            PubResult pubResult = publishAdmin.publish(roles_pre, content, 3000L, "pre");
            if (pubResult.isSuccess()) {
                taichiOperatorService.updateOperatorStatus(taichiOperator.getId(), StatusEnum.PRE);
            } else {
                // Operators earlier in the list were already published and keep PRE; later ones
                // are neither sent nor updated.
                throw new RuntimeException(pubResult.getErrorMsg());
            }
        }
    }

    @Override
    public void evaluate(PublishContext context) {

    }

    @Override
    public void online(PublishContext context) {
        List<TaichiOperator> taichiOperators = taichiOperatorService.searchTaichiOperator(context.fetchListIds());

        PublishAdmin publishAdmin = PublishAdmin.getInstance();

        for(TaichiOperator taichiOperator : taichiOperators) {
            Content content = new Content()
                    .setBody(taichiOperator.toPublishString())
                    .setHeader(new Header(context.getBusiness(), new String[]{taichiOperator.getName()}, taichiOperator.getCommit()));

            // Online mirrors pre apart from roles_online, the online tag and the ONLINE status.
            PubResult pubResult = publishAdmin.publish(roles_online, content, 3000L, "online");
            if (pubResult.isSuccess()) {
                taichiOperatorService.updateOperatorStatus(taichiOperator.getId(), StatusEnum.ONLINE);
            } else {
                throw new RuntimeException(pubResult.getErrorMsg());
            }
        }
    }

    @Override
    public void cancel(PublishContext context) {

    }

    @Override
    public void after(PublishContext context) {

    }
}
