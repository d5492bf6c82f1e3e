package com.brivazo.algo.taichi.abtest.api;

import com.brivazo.algo.taichi.abtest.api.domain.AbTestExperiment;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

/**
 * A/B Test 接口.
 */
@TaiChiPluginSpi
public interface AbTestService {

    /**
     * 获取 ABTest 实验.
     *
     * @param param 实验请求参数.
     * @return ABTest 实验数据.
     */
    AbTestExperiment getAbTestExperiment(AbTestParam param);
}
