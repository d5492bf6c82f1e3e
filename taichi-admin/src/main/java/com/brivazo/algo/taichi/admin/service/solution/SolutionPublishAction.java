/*
 * Publish action for solutions, run by the publish lifecycle with a PublishContext. Only pre and
 * online act. Each loads the solutions for the context ids and publishes each one through
 * PublishAdmin as a Content tagged with type "solution" and keyed by the solution name, with its
 * publish string as body. It then sets that solution's status. before, evaluate, cancel and after
 * do nothing.
 */
package com.brivazo.algo.taichi.admin.service.solution;

import com.brivazo.algo.taichi.admin.service.common.publish.PublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.admin.service.solution.entity.TaichiSolution;
import com.brivazo.algo.taichi.admin.service.solution.service.TaichiSolutionService;
import com.brivazo.algo.taichi.publish.biz.PublishAdmin;
import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SolutionPublishAction implements PublishAction {

    private static final Logger log = LoggerFactory.getLogger(SolutionPublishAction.class);

    private static final String TYPE_NAME = "solution";

    @Autowired
    private TaichiSolutionService taichiSolutionService;

    @Override
    public void before(PublishContext context) {

    }

    @Override
    public void pre(PublishContext context) {
        // Solutions not found for an id are skipped, as findAllById returns only existing rows.
        List<TaichiSolution> taichiSolutions = taichiSolutionService.searchTaichiSolution(context.fetchListIds());
        PublishAdmin admin = PublishAdmin.getInstance();
        // A failed publish throws and aborts the loop; solutions handled earlier remain published
        // and marked PRE.
        for (TaichiSolution taichiSolution : taichiSolutions) {
            Content content = new Content();
            Header header = new Header();
            header.setTypeName(TYPE_NAME);
            header.setKeys(new String[] {taichiSolution.getName()});
            content.setHeader(header);
            content.setBody(taichiSolution.toPublishString());
            // Sent to roles_pre under the "pre" tag; online repeats this with roles_online and
            // "online".
            PubResult pubResult = admin.publish(roles_pre, content, 3000, "pre");
            if (!pubResult.isSuccess()) {
                throw new RuntimeException(pubResult.getErrorMsg());
            }
            // Status changes only after the publish succeeds.
            taichiSolutionService.updateTaichiSolutionStatus(taichiSolution.getId(), StatusEnum.PRE);
        }
    }

    @Override
    public void evaluate(PublishContext context) {
        // do nothing
    }

    @Override
    public void online(PublishContext context) {
        // Re-reads the solutions, so the online body reflects what is stored now rather than what
        // went to pre.
        List<TaichiSolution> taichiSolutions = taichiSolutionService.searchTaichiSolution(context.fetchListIds());
        PublishAdmin admin = PublishAdmin.getInstance();
        for (TaichiSolution taichiSolution : taichiSolutions) {
            Content content = new Content();
            Header header = new Header();
            header.setTypeName(TYPE_NAME);
            header.setKeys(new String[] {taichiSolution.getName()});
            content.setHeader(header);
            content.setBody(taichiSolution.toPublishString());
            PubResult pubResult = admin.publish(roles_online, content, 3000, "online");
            if (!pubResult.isSuccess()) {
                throw new RuntimeException(pubResult.getErrorMsg());
            }
            // Each ONLINE update runs as its own bulk query over one id.
            taichiSolutionService.updateTaichiSolutionStatus(taichiSolution.getId(), StatusEnum.ONLINE);
        }
    }

    @Override
    public void cancel(PublishContext context) {

    }

    @Override
    public void after(PublishContext context) {

    }
}
