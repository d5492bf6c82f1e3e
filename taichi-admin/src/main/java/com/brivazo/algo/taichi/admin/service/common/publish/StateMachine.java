/*
 * Checks a requested publish action against an item's current status. Allowed pairs go to
 * StateMachineProcesser, and every other pair is logged and rejected with a RuntimeException.
 * Allowed pairs: EDIT with PRE or CANCEL, PRE with CANCEL, EVALUATE or ONLINE, and EVALUATE with
 * CANCEL or ONLINE. This class never changes status itself; that happens inside the publish
 * actions reached through the processer.
 */
package com.brivazo.algo.taichi.admin.service.common.publish;

import com.brivazo.algo.taichi.admin.service.common.publish.constant.ActionEnum;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StateMachine {

    private static final Logger log = LoggerFactory.getLogger(StateMachine.class);

    @Resource
    private StateMachineProcesser stateMachineProcesser;

    /**
     * @param status
     *            当前状态
     * @param action
     *            动作
     * @param contextInfo
     *            上下文信息
     */
    public void handleEventWithState(String status, String action, PublishContext contextInfo) {
        // Converts the raw strings with StatusEnum.of and ActionEnum.of, then applies the same
        // rules as the enum overload.
        handleEventWithState(StatusEnum.of(status), ActionEnum.of(action), contextInfo);
    }

    public void handleEventWithState(StatusEnum startStatusEnum, ActionEnum action, PublishContext contextInfo) {
        // A null status makes this switch throw NullPointerException before any rule is checked.
        switch (startStatusEnum) {

            /*
             * 编辑
             */
            case EDIT: {
                switch (action) {
                    case PRE: {
                        stateMachineProcesser.pre(contextInfo);
                        break;
                    }
                    case CANCEL:
                        // CANCEL while in EDIT is accepted but does nothing: no processer call, no
                        // status change.
                        break;
                    default:
                        // For example EDIT with ONLINE lands here, so an item must go through PRE
                        // before ONLINE.
                        unprocess(startStatusEnum, action);
                }
                break;
            }
            /*
             * 上线到预发完成
             */
            case PRE: {
                switch (action) {
                    // 预发完成 → 放弃上线
                    case CANCEL: {
                        stateMachineProcesser.cancel(contextInfo);
                        break;
                    }
                    // EVALUATE is only reachable from PRE; from EVALUATE the next step is ONLINE
                    // or CANCEL.
                    case EVALUATE: {
                        stateMachineProcesser.evaluate(contextInfo);
                        break;
                    }
                    case ONLINE: {
                        stateMachineProcesser.online(contextInfo);
                        break;
                    }
                    default:
                        unprocess(startStatusEnum, action);
                }
                break;
            }
            /*
             * 开始验证
             */
            case EVALUATE: {
                switch (action) {
                    // 验证中 → 放弃上线
                    case CANCEL: {
                        stateMachineProcesser.cancel(contextInfo);
                        break;
                    }
                    case ONLINE: {
                        stateMachineProcesser.online(contextInfo);
                        break;
                    }
                    default:
                        unprocess(startStatusEnum, action);
                }
                break;
            }
            // Every other status, ONLINE for example, rejects every action.
            default:
                unprocess(startStatusEnum, action);
        }
    }

    /**
     * Throws after logging, so a disallowed pair always reaches the caller as a failure; the
     * message holds both enum values.
     */
    public void unprocess(StatusEnum startStatusEnum, ActionEnum action) {
        final String msg = String.format("unprocess startStatusEnum: %s, action: %s", startStatusEnum.getValue(),
                action.getValue());
        log.warn(msg);
        throw new RuntimeException(msg);
    }
}
