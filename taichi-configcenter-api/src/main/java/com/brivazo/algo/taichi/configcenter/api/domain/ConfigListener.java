package com.brivazo.algo.taichi.configcenter.api.domain;

/**
 * 开发者可以通过实现此接口，并且把实现类注册到{@code IConfigCenter#addKeyListener(String, ConfigListener)}和
 * {@code IConfigCenter#addGroupListener(String, ConfigListener)}方法，来获取某个配置项或配置组变更的通知
 */
public interface ConfigListener {

    /**
     * 回调事件
     *
     * @param event 变更事件实例
     */
    void onEvent(ConfigChangeEvent event);

}
