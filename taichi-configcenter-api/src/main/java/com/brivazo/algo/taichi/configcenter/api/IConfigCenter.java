package com.brivazo.algo.taichi.configcenter.api;

import com.brivazo.algo.taichi.common.config.IConfiguration;
import com.brivazo.algo.taichi.configcenter.api.domain.ConfigListener;
import com.brivazo.algo.taichi.plugins.api.TaiChiPluginSpi;

import java.util.Map;

/**
 * 配置中心插件，可用来获取指定配置项的值，该配置项配值和配置项名称遵循特定的规约
 */
@TaiChiPluginSpi
public interface IConfigCenter extends IConfiguration {

    String DEFAULT_GROUP = "taichi-default-config-group";

    /**
     * 返回默认配置项所属组的名称
     *
     * @return 默认组名称
     */
    default String getDefaultGroup() {
        // Every default-group shortcut in this interface resolves its group through this method
        // rather than reading DEFAULT_GROUP directly.
        return DEFAULT_GROUP;
    }

    /**
     * 获取指定配置组下指定配置项的值
     *
     * @param group 组名
     * @param key   配置项名称
     * @return 配置项值
     */
    String getConfiguration(String group, String key);

    /**
     * 获取指定配置组下指定配置项的值，不存在时返回默认值
     *
     * @param group        组名
     * @param key          配置项名称
     * @param defaultValue 默认值
     * @return 配置项值
     */
    default String getConfiguration(String group, String key, String defaultValue) {
        String value = getConfiguration(group, key);
        // Only null counts as absent, so an empty string from the store is returned as is and not
        // replaced by the default.
        return value != null ? value : defaultValue;
    }

    /**
     * 获取配置中心默认配置组下指定名称的配置项的值
     *
     * @param key 配置项名称
     * @return 配置项值
     */
    @Override
    default String get(String key) {
        // This satisfies IConfiguration by reading from the default group, so overriding
        // getDefaultGroup changes what plain get(key) sees.
        return getConfiguration(getDefaultGroup(), key);
    }

    /**
     * 获取指定配置组相关的所有配置项，key为配置项名称，value为配置项值
     *
     * @param group 配置组名称
     * @return 配置项Map
     */
    Map<String, String> getConfigurations(String group);

    /**
     * 获取默认配置组下所有配置项的Map，key为配置项名称，value为配置项值
     *
     * @return 配置项Map
     */
    default Map<String, String> getConfigurations() {
        return getConfigurations(getDefaultGroup());
    }

    /**
     * 为默认配置项组中的特定key设置相关的监听器
     *
     * @param key      配置项名称
     * @param listener 监听器
     */
    default void addKeyListener(String key, ConfigListener listener) {
        // Key listeners added without a group watch the default group, not all groups.
        addKeyListener(getDefaultGroup(), key, listener);
    }

    /**
     * 为特定配置组的key设置相关的监听器，以获取配置项变更的通知
     *
     * @param group    组名
     * @param key      配置项名称
     * @param listener 监听器
     */
    void addKeyListener(String group, String key, ConfigListener listener);

    /**
     * 为指定的配置组设置相关的监听器，以获取特定配置组下的所有配置项的变更通知
     *
     * @param group    组名
     * @param listener 监听器
     */
    void addGroupListener(String group, ConfigListener listener);

    /**
     * 移除某个配置项的监听器
     *
     * @param listener 监听器
     * @return true移除成功
     */
    boolean removeKeyListener(ConfigListener listener);

    /**
     * 移除指定配置组的监听器
     *
     * @param listener 监听器
     * @return true移除成功
     */
    boolean removeGroupListener(ConfigListener listener);

    /**
     * 在默认配置组中发布指定key的配置项
     *
     * @param key   配置项名称
     * @param value 配置项值
     * @return true发布成功
     * @throws UnsupportedOperationException 如果不支持发布
     */
    default boolean publishConfig(String key, String value) throws UnsupportedOperationException {
        return publishConfig(getDefaultGroup(), key, value);
    }

    /**
     * 在指定配置组中发布指定key的配置项，默认不支持
     *
     * @param group 组名
     * @param key   配置项名称
     * @param value 配置项值
     * @return true发布成功
     * @throws UnsupportedOperationException 不支持发布
     */
    default boolean publishConfig(String group, String key, String value) throws UnsupportedOperationException {
        // Implementations that can write must override this three-argument form, because the
        // two-argument publishConfig delegates here and would otherwise throw too.
        throw new UnsupportedOperationException("No support");
    }

}
