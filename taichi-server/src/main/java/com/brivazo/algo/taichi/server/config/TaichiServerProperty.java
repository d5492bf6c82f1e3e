/*
 * Reads the server configuration once, when the class is first initialised: the static block loads
 * application.yaml, overlays the active profile's file, copies selected keys into public static
 * fields, publishes two of them as JVM system properties and then calls ServerInit.init. The steps
 * share the static config object and must run in that order, since each reads what the previous
 * one set. Any exception or error thrown by these steps fails class initialisation, so the first
 * access to any member of the class throws instead of returning partial configuration.
 */
package com.brivazo.algo.taichi.server.config;

import com.brivazo.algo.taichi.sdk.config.ResourcesConfiguration;
import com.brivazo.algo.taichi.sdk.util.PropertiesUtil;
import com.brivazo.algo.taichi.server.server.ServerInit;

import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaichiServerProperty {

    private static final Logger log = LoggerFactory.getLogger(TaichiServerProperty.class);

    public final static ResourcesConfiguration INSTANCE = new ResourcesConfiguration();

    /**
     * Merged key-value view filled by loadConfig and read by setStaticField; profile values win
     * over base values.
     */
    private static Properties config;

    public static String CURRENT_ENV;

    public static String ZK_HOST;

    public static String CLUSTER_NODE_ROLES;

    public static String OPERATOR_PACKAGE_SOURCEPATH;
    public static String OPERATOR_GIT_SOURCELOCFORMAT;  // git 拉取地址格式
    public static String OPERATOR_GIT_REPO_URL;
    public static String OPERATOR_GIT_TOKEN;

    public static String PUBLISH_DATA_ENV;

    public static int DAG_POOL_SIZE;
    public static int DAG_QUEUE_SIZE;
    public static int DAG_TIMEOUT;

    static {
        loadConfig();
        setStaticField();
        initSystemProperty();
        ServerInit.init();
    }


    public static void loadConfig() {
        try {
            config = PropertiesUtil.loadYaml("application");
            log.info("加载配置文件 application.yaml");
        } catch (Exception e) {
            // A missing or unparsable base file aborts class initialisation.
            throw new Error("classpath 下找不到 application.yaml 文件，或解析配置失败!", e);
        }

        String activeProfile = config.getProperty("spring.profiles.active");
        log.info("current activeProfile {}", activeProfile);
        try {
            // An unset profile yields the name application-null.
            String targetConfig = String.format("application-%s", activeProfile);
            // If this load throws, the sorted dump of all keys below is skipped as well, so
            // nothing is printed.
            Properties target = PropertiesUtil.loadYaml(targetConfig);
            // An empty profile file changes nothing; otherwise, for example, a base
            // taichi.dag.timeout of 30 and a profile value of 60 leave 60 in config.
            if (target.size() > 0) {
                log.warn("加载环境专用开发配置文件 {} 里面的配置优先生效:", targetConfig);
                // Profile-specific values replace base values with the same key.
                target.forEach((k, v) -> config.put(k, v));
            }

            // 打印全量参数，token 类配置不输出明文
            config.entrySet().stream().sorted(Comparator.comparing(e -> String.valueOf(e.getKey()))).forEach(entry -> {
                // Any key containing "token", in any case, is logged masked.
                boolean secret = String.valueOf(entry.getKey()).toLowerCase().contains("token");
                log.info("{} = {}", entry.getKey(), secret ? "******" : entry.getValue());
            });
        } catch (FileNotFoundException e) {
            // No such profile file: application.yaml alone.
        } catch (Exception e) {
            // Any other failure is only logged, and loading continues with whatever config holds
            // at this point.
            log.warn("环境专用配置文件 application-{} 加载失败，只用 application.yaml 的配置: {}", activeProfile, e.toString());
        }

    }

    public static void setStaticField() {
        // getProperty returns null for an absent key, so each unset string field stays null here.
        CURRENT_ENV = config.getProperty("taichi.currentEnv");

        ZK_HOST = config.getProperty("taichi.zookeeper.host");
        CLUSTER_NODE_ROLES = config.getProperty("taichi.cluster.node.roles");

        OPERATOR_PACKAGE_SOURCEPATH = config.getProperty("taichi.operator.package.sourcePath");
        OPERATOR_GIT_SOURCELOCFORMAT = config.getProperty("taichi.operator.git.sourceLocFormat");
        OPERATOR_GIT_REPO_URL = config.getProperty("taichi.operator.git.repoUrl");
        OPERATOR_GIT_TOKEN = config.getProperty("taichi.operator.git.token");

        PUBLISH_DATA_ENV = config.getProperty("taichi.publish.dataEnv");

        // A missing or non-numeric value throws NumberFormatException and fails class
        // initialisation.
        DAG_POOL_SIZE = Integer.parseInt(config.getProperty("taichi.dag.poolSize"));
        DAG_QUEUE_SIZE = Integer.parseInt(config.getProperty("taichi.dag.queueSize"));
        DAG_TIMEOUT = Integer.parseInt(config.getProperty("taichi.dag.timeout"));

    }

    /**
     * Relies on setStaticField having run; the two values become JVM-wide, readable anywhere in
     * the process through System.getProperty.
     */
    public static void initSystemProperty() {
        // System.setProperty rejects null values, so both keys must be configured.
        System.setProperty("TAICHI_ZK_HOSTS", ZK_HOST);
        System.setProperty("TAICHI_CLUSTER_NODE_ROLES", CLUSTER_NODE_ROLES);
        log.info("TAICHI_ZK_HOSTS : {}", ZK_HOST);
        log.info("TAICHI_CLUSTER_NODE_ROLES : {}", CLUSTER_NODE_ROLES);
    }

}
