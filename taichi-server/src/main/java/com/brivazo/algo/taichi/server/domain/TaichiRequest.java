/*
 * Carries one call's scene name and parameters, plus the scene it resolves to, which can be
 * attached once after construction.
 */
package com.brivazo.algo.taichi.server.domain;

import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * taichi请求参数
 */
@EqualsAndHashCode
@ToString
public class TaichiRequest {
    //场景名称
    private final String sceneName;
    //参数
    private final TaichiParam taichiParam;
    //taichiScene引用
    @Getter(AccessLevel.PRIVATE)
    private final AtomicReference<TaichiScene> sceneRef = new AtomicReference<>(null);

    public TaichiRequest(String sceneName, TaichiParam taichiParam) {
        this.sceneName = sceneName;
        this.taichiParam = taichiParam;
    }

    /**
     * The scene name is the parameter's code, e.g. code "home_feed" gives sceneName "home_feed".
     */
    public static TaichiRequest from(TaichiParam taichiParam) {
        //场景名称取自CODE
        final String sceneName = taichiParam.getCode();
        return new TaichiRequest(sceneName, taichiParam);
    }

    /**
     * The scene can be set exactly once; a second call throws IllegalStateException even when it
     * passes the same scene, and the compare-and-set keeps this true across threads.
     */
    public void attachScene(TaichiScene taichiScene) {
        boolean set = sceneRef.compareAndSet(null, taichiScene);
        if (!set) {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns null until attachScene has run.
     */
    public TaichiScene getScene() {
        return sceneRef.get();
    }

    public String getSceneName() {
        return sceneName;
    }

    public TaichiParam getTaichiParam() {
        return taichiParam;
    }
}
