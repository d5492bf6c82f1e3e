/*
 * Reads the current environment and the ZooKeeper host from Spring properties. After injection it
 * copies both into static fields so code outside Spring can read them. It then exports the host as
 * the TAICHI_ZK_HOSTS system property.
 */
package com.brivazo.algo.taichi.admin.config;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class TaichiProperty {

    private static final Logger log = LoggerFactory.getLogger(TaichiProperty.class);

    @Value("${taichi.currentEnv}")
    private String currentEnv;
    @Value("${taichi.zookeeper.host}")
    private String zkHost;

    public static String CURRENT_ENV;
    public static String ZK_HOST;

    /**
     * initProperty must run before intEnv, because intEnv reads the static ZK_HOST and not the
     * injected field.
     */
    @PostConstruct
    public void init() {
        initProperty();
        intEnv();
    }

    public void initProperty() {
        CURRENT_ENV = currentEnv;
        ZK_HOST = zkHost;
    }

    public void intEnv() {
        System.setProperty("TAICHI_ZK_HOSTS", TaichiProperty.ZK_HOST);
        log.info("TAICHI_ZK_HOSTS : {}", TaichiProperty.ZK_HOST);
    }
}
