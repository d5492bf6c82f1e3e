package com.brivazo.algo.taichi.server.util;

import com.brivazo.algo.taichi.server.config.TaichiServerProperty;

public class EnvUtil {

    /**
     * use @{TaichiServerProperty.CURRENT_ENV} to judge prod env
     * @return isOnline
     */
    public static boolean isOnline() {
        // Constant first, so a null CURRENT_ENV yields false instead of throwing.
        return "online".equals(TaichiServerProperty.CURRENT_ENV);
    }

}
