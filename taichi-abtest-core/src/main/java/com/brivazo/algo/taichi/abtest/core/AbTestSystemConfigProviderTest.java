/*
 * Fixed provider that returns a constant group name and offline mode, so init builds the
 * non-online root path.
 */
package com.brivazo.algo.taichi.abtest.core;

import com.brivazo.algo.taichi.abtest.api.AbTestSystemConfigProvider;

public class AbTestSystemConfigProviderTest implements AbTestSystemConfigProvider {

    @Override
    public String getGroupName() {
        return "houputest";
    }

    @Override
    public boolean isOnline() {
        //测试环境
        return false;
    }
}
