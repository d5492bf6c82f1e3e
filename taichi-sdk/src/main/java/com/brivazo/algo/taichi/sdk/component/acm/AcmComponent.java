/*
 * Thin instance wrapper over AcmSdk and AcmInfo for creating, building and merging acm strings. A
 * static block initializes AcmSdk once when the class loads, before any instance method runs. The
 * string methods parse their inputs with AcmInfo.parse and combine AcmInfo objects through the
 * mergeAcm(AcmInfo, AcmInfo) overload, which delegates to AcmInfo.mergeByDType. They render the
 * result with toString. Caught exceptions become a fallback value instead of propagating.
 */
package com.brivazo.algo.taichi.sdk.component.acm;

import com.alibaba.fastjson.JSON;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmInfo;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmSdk;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmBid;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmSite;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 我们在向其他系统发起请求时，需要在Acm中组装自己的 业务域 bid、内容来源 redid/gid、内容类型 ctype
 * 在其他系统响应为我们的数据构建Acm时，需要这个方法以小写的python更新字段
 * 出于易用性考虑，Acm想要强大的功能就需要接受用户一定的配置，这由AcmConfig对象来表示
 * Acm基类接受从字符串首部的第一个标识符来识别其是哪个版本，然后路由到合适的Acm子类进行解析
 * 在需要采取命令行参数配置的环境，请在扫描包调用该方法的时候传入，或者使用环境变量，因为这会构造一个全局唯一的AcmConfig
 * </p>
 */
@Slf4j
public class AcmComponent {

    static {
        // Runs once per class load with fixed arguments, so every AcmComponent instance works
        // against the same AcmSdk state.
        AcmSdk.init("quarafen_taichi", "2", true);

    }

    /**
     * 新合成acm首部
     *
     * @return
     */
    public String newSign() {
        return AcmSdk.newSign();
    }

    /**
     * 合并acm
     *
     * @param originAcm
     * @param mergeAcm
     * @return
     */
    public String mergeAcm(String originAcm, String mergeAcm) {
        // If either side is empty, the other is returned unchanged; when both are empty, mergeAcm
        // is returned. A parse or merge exception yields originAcm.
        try {
            if (StringUtils.isEmpty(originAcm)) {
                return mergeAcm;
            }
            if (StringUtils.isEmpty(mergeAcm)) {
                return originAcm;
            }
            AcmInfo originAcmInfo = AcmInfo.parse(originAcm);
            AcmInfo mergeAcmInfo = AcmInfo.parse(mergeAcm);
            return mergeAcm(originAcmInfo, mergeAcmInfo).toString();
        } catch (Exception e) {
            return originAcm;
        }
    }

     //region acm
    public String commonBuildAcmWithExtra(String sign, Long id, AcmType type, Long pid, Map<String, String> extraMap, String mergeAcm, List<String> expIds) {
        // Builds a TAICHI/ORCA acm for the given id and type; a null or empty sign lets the
        // builder create its own head. When mergeAcm is given, the built acm is passed as the
        // first argument to mergeAcm with the parsed mergeAcm as the second. Any exception is
        // logged and gives an empty string.
        try {
            AcmInfo.AcmBuilder acmBuilder;
            if (StringUtils.isNotEmpty(sign)) {
                acmBuilder = AcmInfo.newBuilder(sign);
            } else {
                acmBuilder = AcmInfo.newBuilder();
            }
            // resid stays "0" unless pid is positive. For example, pid null or 0 gives "0", and
            // pid 42 gives "42".
            String resId = "0";
            if (pid != null && pid > 0) {
                resId = String.valueOf(pid);
            }
            // The builder always receives a non-null extras map, even when the caller passes none.
            if (extraMap == null) {
                extraMap = new HashMap<>();
            }

            AcmInfo acmInfo = acmBuilder
                    .bid(AcmBid.TAICHI)
                    .source(AcmSite.ORCA)
                    .ctype(type)
                    .contentId(id)
                    .resid(resId)
                    .extra(extraMap)
                    .build();
            // Experiment ids are set only when the list has entries; otherwise the builder's own
            // value is left in place.
            if (CollectionUtils.isNotEmpty(expIds)) {
                acmInfo.setExpids(expIds);
            }
            return StringUtils.isNotEmpty(mergeAcm) ? mergeAcm(acmInfo, AcmInfo.parse(mergeAcm)).toString() : acmInfo.toString();
        } catch (Exception e) {
            log.error("acm commonBuildAcm error,id_type :" + id + "_" + type.getType(), e);
            return "";
        }
    }

    /**
     * Rebuilds an acm from mergeAcm's bid, source, ctype, content id and resid, with extraMap as
     * its extras. It then merges that acm with a second parse of mergeAcm. An empty mergeAcm, an
     * empty extraMap or any exception returns an empty string.
     */
    public String commonMergeAcmWithExtra(Map<String, String> extraMap, String mergeAcm) {
        if (StringUtils.isEmpty(mergeAcm) || MapUtils.isEmpty(extraMap)) {
            return "";
        }
        try {
            AcmInfo originAcm = AcmInfo.parse(mergeAcm);
            AcmInfo.AcmBuilder acmBuilder = AcmInfo.newBuilder();
            AcmInfo acmInfo = acmBuilder
                    .bid(AcmBid.from(originAcm.getBid()))
                    .source(AcmSite.from(originAcm.getSource()))
                    .ctype(AcmType.from(originAcm.getCtype()))
                    .contentId(originAcm.getContentId())
                    .resid(originAcm.getResid())
                    .extra(extraMap)
                    .build();
            return mergeAcm(acmInfo, AcmInfo.parse(mergeAcm)).toString();
        } catch (Exception e) {
            log.error(String.format("acm commonMergeAcmWithExtra error,extraMap:%s,mergeAcm:%s", JSON.toJSONString(extraMap), mergeAcm), e);
            return "";
        }
    }
    //endregion

    /**
     * 合并
     *
     * @param acmInfo
     * @param mergeAcmInfo
     * @return 合并后的acm
     */
    public AcmInfo mergeAcm(AcmInfo acmInfo, AcmInfo mergeAcmInfo) {
        // A null side returns the other object itself, not a copy; when both are present the
        // result comes from acmInfo.mergeByDType.
        if (acmInfo == null) {
            return mergeAcmInfo;
        }
        if (mergeAcmInfo == null) {
            return acmInfo;
        }
        return acmInfo.mergeByDType(mergeAcmInfo);
    }
}
