/*
 * Resolves the PublishAction for the context's business key and runs one lifecycle step on it.
 * StateMachine calls these methods only for allowed status and action pairs. pre also logs the
 * context as JSON and logs any failure before passing it on. The other methods let exceptions from
 * the provider or the action propagate unlogged.
 */
package com.brivazo.algo.taichi.admin.service.common.publish;

import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StateMachineProcesser {

    private static final Logger log = LoggerFactory.getLogger(StateMachineProcesser.class);

    @Resource
    private PublishActionProvider publishActionProvider;

    public void pre(PublishContext context) {
        try {
            // The whole context is serialised to JSON for the log before dispatch.
            log.info("context: {}", JSONObject.toJSONString(context));
            PublishAction action = publishActionProvider.getAction(context.getBusiness());
            action.pre(context);
        } catch (Exception e) {
            log.error("pre failed", e);
            // Rethrowing e needs no throws clause because only unchecked exceptions can reach this
            // catch.
            throw e;
        }
    }

    public void evaluate(PublishContext context) {
        PublishAction action = publishActionProvider.getAction(context.getBusiness());
        action.evaluate(context);
    }

    /**
     * Runs the same evaluate step as evaluate.
     */
    public void skipEvaluate(PublishContext context) {
        PublishAction action = publishActionProvider.getAction(context.getBusiness());
        action.evaluate(context);
    }

    public void online(PublishContext context) {
        PublishAction action = publishActionProvider.getAction(context.getBusiness());
        action.online(context);
    }

    public void cancel(PublishContext context) {
        // Every action shown here leaves cancel empty, so this call currently changes no status
        // and writes nothing to the store.
        PublishAction action = publishActionProvider.getAction(context.getBusiness());
        action.cancel(context);
    }
}
