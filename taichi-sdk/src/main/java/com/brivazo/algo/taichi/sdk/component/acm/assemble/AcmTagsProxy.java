/*
 * Completes a partly built AcmInfo in place. attachTags first guarantees an extras map, then runs
 * the static AttatchChain step, which by default writes the configured sd value under the sd key.
 * Every caller shares that one step.
 */
package com.brivazo.algo.taichi.sdk.component.acm.assemble;

import com.brivazo.algo.taichi.sdk.component.acm.configurable.domain.GroupCfg;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmInfo;
import com.brivazo.algo.taichi.sdk.component.acm.domain.AcmSdk;

import java.util.HashMap;

import org.apache.commons.collections4.MapUtils;

public final class AcmTagsProxy {

    /**
     * The single step that attachTags applies; it refers to attatchSysId, and nothing in this
     * class reassigns it.
     */
    private static AttatchChain attatchChain = AcmTagsProxy.AttatchChain::attatchSysId;

    /**
     * 补全用户没有配置的特征字段, 并且attach成功后返回一个新的AcmInfo
     *
     * @param semiProduct 因为可能为半成品，需要自己构建，所以不依赖acminfo内部字段
     * @return
     */
    public static AcmInfo attachTags(AcmInfo semiProduct) {
        // 判断extra
        enableExtraInitialize(semiProduct);

        // attach sysid
        return attatchChain.attatch(semiProduct, AcmSdk.getAcmCfg());
    }

    private static AcmInfo enableExtraInitialize(AcmInfo semiProduct) {
        // An empty map is replaced as well as a null one, so an existing empty map object is
        // swapped for a new HashMap.
        if (MapUtils.isEmpty(semiProduct.getExtra())) {
            semiProduct.setExtra(new HashMap<>(8));
        }
        return semiProduct;
    }


    @FunctionalInterface
    public interface AttatchChain {
        String SD_KEY = "sd";

        /**
         * 按分组配置为半成品附加字段
         *
         * @param semiProduct
         * @param groupCfg
         * @return
         */
        AcmInfo attatch(AcmInfo semiProduct, GroupCfg groupCfg);


        /**
         * sysid
         *
         * @param semiProduct
         * @param groupCfg
         * @return
         */
        static AcmInfo attatchSysId(AcmInfo semiProduct, GroupCfg groupCfg) {
            // 目前extra已经是非空
            semiProduct.getExtra().put(SD_KEY, groupCfg.getSd());
            // Mutates and returns the same object it was given, so with this step attachTags
            // returns its argument, not a new AcmInfo.
            return semiProduct;
        }

    }

    private AcmTagsProxy() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
