/*
 * Logs every context refresh and runs systemInit only for a context that has no parent.
 */
package com.brivazo.algo.taichi.admin.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class AppStartListener implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(AppStartListener.class);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        log.info("ContextRefreshedEvent: {}", event);

        // Refresh events also fire for child contexts; returning when a parent exists limits
        // systemInit to the root context.
        if (event.getApplicationContext().getParent() != null) {
            log.info("already inited, skip");
            return;
        }

        this.systemInit();
    }

    public void systemInit() {

    }
}
