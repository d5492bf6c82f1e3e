/*
 * Describes a scene by its name, its type and its configuration; every of factory funnels into the
 * three-argument form, which does the checks.
 */
package com.brivazo.algo.taichi.server.domain;

import com.brivazo.algo.taichi.common.config.ConfigMap;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 场景
 */
@EqualsAndHashCode
@ToString
public class TaichiScene {
    //场景名称
    private final String sceneName;
    //场景类型
    private final SceneType sceneType;
    private final ConfigMap config;

    /**
     * Both the name and the type come from the config, under the keys name and sceneType.
     */
    public static TaichiScene of(ConfigMap config) {
        String sceneName = config.getString("name");
        String sceneType = config.getString("sceneType");
        return of(sceneName, sceneType, config);
    }

    public static TaichiScene of(String sceneName, ConfigMap config) {
        String sceneType = config.getString("sceneType");
        return of(sceneName, sceneType, config);
    }

    /**
     * The config must already be immutable, or IllegalStateException is thrown. The type text is
     * upper-cased before lookup, so "ab" maps to AB; a value matching no constant throws
     * IllegalArgumentException and a null type throws NullPointerException.
     */
    public static TaichiScene of(String sceneName, String sceneType, ConfigMap config) {
        if (!config.isImmutable()) {
            throw new IllegalStateException();
        }
        return new TaichiScene(sceneName, SceneType.valueOf(sceneType.toUpperCase()), config);
    }

    public String getSceneName() {
        return sceneName;
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public ConfigMap getConfig() {
        return config;
    }

    private TaichiScene(String sceneName, SceneType sceneType, ConfigMap config) {
        this.sceneName = sceneName;
        this.sceneType = sceneType;
        this.config = config;
    }
}
