/*
 * Checks an AcmInfo against AcmSdk's configuration and logs problems instead of failing. validate
 * runs the whitelist check and then the basic field checks. Each finding is logged at error level
 * through handleValidateErr or at debug level, and validate returns true whatever the checks find.
 */
package com.brivazo.algo.taichi.sdk.component.acm.assemble;

import com.brivazo.algo.taichi.sdk.component.acm.configurable.domain.GlobalCfg;
import com.brivazo.algo.taichi.sdk.component.acm.configurable.domain.GroupCfg;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmInfo;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmSdk;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * acminfo的校验工具
 */
@Slf4j
public final class AcmValidateProxy {


    /**
     * 校验入口
     *
     * @param acmInfo
     * @return
     */
    public static boolean validate(AcmInfo acmInfo) {
        bizValidate(acmInfo);
        basicalValidate(acmInfo);
        return true;
    }


    private static boolean bizValidate(AcmInfo acmInfo) {
        GroupCfg group = AcmSdk.getAcmCfg();
        // A bid outside the whitelist is logged here and again by basicalValidate, so validate
        // records it twice.
        if (!group.getGlobal().getBidWhiteList().contains(acmInfo.getBid())) {
            handleValidateErr("bid " + acmInfo.getBid() + "未授权使用");
        }
        return true;
    }

    /**
     * 作为非核心业务朴素校验，仅记录日志警告，不阻断正常business
     *
     * @param acmInfo
     * @return
     */
    public static boolean basicalValidate(AcmInfo acmInfo) {
        GlobalCfg globalCfg = AcmSdk.getAcmCfg().getGlobal();
        // The version must equal the configured global version exactly; any other value is only
        // logged.
        if (acmInfo.getVersion() != globalCfg.getVersion()) {
            handleValidateErr("版本错误 " + acmInfo.getVersion());
        }
        if (StringUtils.isBlank(acmInfo.getBid()) || !globalCfg.getBidWhiteList().contains(acmInfo.getBid())) {
            handleValidateErr("业务域未指定 " + acmInfo.getBid());
        }

        // Zero passes for source and ctype, and only negatives are reported. A content id below 1
        // or a blank resid is logged at debug level only.
        if (acmInfo.getSource() < 0) {
            handleValidateErr("站点错误 " + acmInfo.getSource());
        }
        if (acmInfo.getCtype() < 0) {
            handleValidateErr("内容类型错误 " + acmInfo.getCtype());
        }
        if (acmInfo.getContentId() < 1) {
            log.debug("内容不能为空");
        }
        if (StringUtils.isBlank(acmInfo.getResid())) {
            log.debug("内容不能为空");
        }
        if (StringUtils.isBlank(acmInfo.getSign())) {
            handleValidateErr("签名不能为空 " + acmInfo.getSign());
        }
        if (MapUtils.isEmpty(acmInfo.getExtra())) {
            log.debug("扩展字段不能为空");
        }
        return true;
    }


    /**
     * The only error sink for the checks above. It only logs, so every check falls through and the
     * callers return true.
     */
    private static void handleValidateErr(String msg) {
        log.error("{}", msg);
    }

    private AcmValidateProxy() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
