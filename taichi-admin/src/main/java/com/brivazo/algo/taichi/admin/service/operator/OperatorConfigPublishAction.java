/*
 * Publishes operator config records through the shared PublishAdmin instance. The pre and online
 * steps load the records whose ids the context carries and turn each into Content keyed by
 * operator name and config key. Each one is sent with a 3000 timeout argument, and on success that
 * record moves to PRE or ONLINE status. A failed send throws at once, so earlier records keep
 * their new status while later ones are neither sent nor updated. The before, evaluate, cancel and
 * after steps do nothing.
 */
package com.brivazo.algo.taichi.admin.service.operator;

import com.brivazo.algo.taichi.admin.service.common.publish.PublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.Business;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperatorConfig;
import com.brivazo.algo.taichi.admin.service.operator.service.TaichiOperatorConfigService;
import com.brivazo.algo.taichi.publish.biz.PublishAdmin;
import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 算子参数发布动作
 */
@Service
public class OperatorConfigPublishAction implements PublishAction {

    /**
     * Every header uses this type name, so these records are published under operatorConfig
     * whatever the context's business says.
     */
    private static final String TYPE_NAME = Business.OPERATOR_CONFIG;

    @Autowired
    private TaichiOperatorConfigService taichiOperatorConfigService;

    @Override
    public void before(PublishContext context) {

    }

    @Override
    public void pre(PublishContext context) {
        List<TaichiOperatorConfig> taichiOperatorConfigs = taichiOperatorConfigService.searchTaichiOperatorConfig(context.fetchListIds());

        PublishAdmin admin = PublishAdmin.getInstance();

        for(TaichiOperatorConfig taichiOperatorConfig : taichiOperatorConfigs) {
            Content content = new Content();
            Header header = new Header();
            header.setTypeName(TYPE_NAME);
            // Pairing operator name with config key gives two configs of the same operator
            // distinct publish keys.
            header.setKeys(new String[]{taichiOperatorConfig.getOperatorName(), taichiOperatorConfig.getConfigKey()});
            content.setHeader(header);
            content.setBody(taichiOperatorConfig.toPublishString());

            PubResult pubResult = admin.publish(roles_pre, content, 3000L, "pre");
            if (pubResult.isSuccess()) {
                // Status changes only after that record's own send succeeds, one record at a time
                // rather than in one batch update.
                taichiOperatorConfigService.updateOperatorConfigStatus(taichiOperatorConfig.getId(), StatusEnum.PRE);
            } else {
                // Throwing ends the loop; records already sent keep PRE status, and nothing here
                // rolls them back.
                throw new RuntimeException(pubResult.getErrorMsg());
            }
        }
    }

    @Override
    public void evaluate(PublishContext context) {


    }

    @Override
    public void online(PublishContext context) {
        List<TaichiOperatorConfig> taichiOperatorConfigs = taichiOperatorConfigService.searchTaichiOperatorConfig(context.fetchListIds());

        PublishAdmin admin = PublishAdmin.getInstance();

        for(TaichiOperatorConfig taichiOperatorConfig : taichiOperatorConfigs) {
            Content content = new Content();
            Header header = new Header();
            header.setTypeName(TYPE_NAME);
            header.setKeys(new String[]{taichiOperatorConfig.getOperatorName(), taichiOperatorConfig.getConfigKey()});
            content.setHeader(header);
            content.setBody(taichiOperatorConfig.toPublishString());

            // Same flow as pre, except it is sent with roles_online and the online tag, and the
            // record moves to ONLINE.
            PubResult pubResult = admin.publish(roles_online, content, 3000L, "online");
            if (pubResult.isSuccess()) {
                taichiOperatorConfigService.updateOperatorConfigStatus(taichiOperatorConfig.getId(), StatusEnum.ONLINE);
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
