/*
 * Loading this class forces the named util class to load and initialize; a load failure is only
 * logged, and the completion line is logged either way.
 */
package com.brivazo.algo.taichi.sdk.component;

import lombok.extern.slf4j.Slf4j;

/**
 * 本工具意图解决sdk环境对于scripts.util中util的依赖，
 * 因为util反过来依赖sdk，导致sdk中引用的util报错，
 * 所以在此预先加载util类
 */
@Slf4j
public class TaichiUtilPreLoader {

    static {
        try {
            Class.forName("com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool");
        } catch (Exception e) {
            log.error("TaichiUtilPreLoader exec failed", e);
        }

        log.info("UtilLoader执行完毕！");
    }

}
