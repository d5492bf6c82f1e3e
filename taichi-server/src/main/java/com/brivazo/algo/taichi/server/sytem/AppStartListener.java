/*
 * Spring listener that logs every context refresh and writes its closing log line only when the
 * refreshed context is a root context.
 */
package com.brivazo.algo.taichi.server.sytem;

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
        log.info("ContextRefreshedEvent: {}",event );

        // Child contexts pass their refresh events up to parent listeners, so such events return
        // early here.
        if (event.getApplicationContext().getParent() != null) {
            log.info("already inited, skip");
            return;
        }
        log.info("finish onApplicationEvent");
    }
}
