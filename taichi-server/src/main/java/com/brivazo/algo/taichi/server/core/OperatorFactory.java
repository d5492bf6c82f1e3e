/*
 * Holds, for one operator name, the INodeTask instances built by the IBeanFactory plugin, one per
 * config key, plus a default instance built with an empty config. refresh(key, config) builds one
 * keyed instance and records its config. refresh() rebuilds every recorded config into a new map
 * and then replaces the whole operator map with it. Mutating methods are synchronized, while
 * getOperator and the config getters read the concurrent maps without locking.
 */
package com.brivazo.algo.taichi.server.core;

import com.google.common.base.Preconditions;
import com.brivazo.algo.taichi.beans.api.ConfigurableBean;
import com.brivazo.algo.taichi.beans.api.IBeanFactory;
import com.brivazo.algo.taichi.common.config.ConfigMap;
import com.brivazo.algo.taichi.dag.core.INodeTask;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatorFactory {
	private static final Logger log = LoggerFactory.getLogger(OperatorFactory.class);

	private String name;

	/**
	 * Stays null when bean creation fails in the constructor, so getOperator with an empty key
	 * then returns null.
	 */
	private INodeTask defaultInstance;

	private ConcurrentHashMap<String, INodeTask> operators = new ConcurrentHashMap<>();

	private ConcurrentHashMap<String, Map<String, Object>> configs = new ConcurrentHashMap<>();

	public OperatorFactory(String name) {
		this.name = name;
		try {
			IBeanFactory beanFactory = PluginLoader.getPluginLoader(IBeanFactory.class).getPlugin();
			// The default instance is looked up by the operator name with an empty config. Any
			// exception is only logged, so the factory is still created without a default.
			this.defaultInstance = beanFactory.getInstance(new ConfigurableBean(getOperatorName(), ConfigMap.newMutableConfigMap()), new Class[]{INodeTask.class}, ClassLoader.getSystemClassLoader());
		} catch (Exception e) {
			log.error("set defaultInstance failed, msg: {}", e);
		}
	}

	public String getOperatorName() {
		return name;
	}

	/**
	 * A null or empty key returns the default instance. Any other key must already have been
	 * refreshed, or Preconditions throws NullPointerException naming the key and operator.
	 */
	public INodeTask getOperator(String key) {
		if(StringUtils.isEmpty(key)) {
			return defaultInstance;
		}
		INodeTask task = operators.get(key);
		Preconditions.checkNotNull(task, "config %s injected instance of %s not found", key, name);
		return task;
	}

	public Map<String, Map<String, Object>> getConfigs() {
		// The outer map is a new HashMap, but the inner config maps are the same objects held
		// here.
		return new HashMap<>(configs);
	}

	public Map<String, Object> getConfig(String key) {
		if(key == null){
			return null;
		}else{
			return configs.get(key);
		}
	}

	public synchronized void remove(String key){
		configs.remove(key);
		operators.remove(key);
	}

	public synchronized void refresh(String key, Map<String, Object> config) throws Exception {
		// The instance is built before the config is stored. If the build throws, neither map
		// changes for this key.
		putConfigInjectedInstance(key, config, operators);
		// Collections.unmodifiableMap is a read-only view over the caller's map, so later changes
		// to that map still show through.
		configs.put(key, Collections.unmodifiableMap(config));
	}

	public synchronized void refresh() throws Exception {
		log.info("start refresh strategy {}", name);
		// The new instances are collected in a fresh map. A build that throws midway leaves the
		// current operators in place.
		ConcurrentHashMap<String, INodeTask> scripts = new ConcurrentHashMap<> (configs.size());
		for (Map.Entry<String, Map<String, Object>> entry : configs.entrySet()) {
			putConfigInjectedInstance(entry.getKey(), entry.getValue(), scripts);
		}
		this.operators = scripts;
		log.info("refresh strategy {} finished, total count: {}", name, scripts.size());
	}

	/**
	 * Copies each entry into a mutable ConfigMap and freezes it before handing it to the bean
	 * factory, which resolves the bean by the operator name.
	 */
	private void putConfigInjectedInstance(String configKey, Map<String, Object> configs, Map<String, INodeTask> cache) throws Exception {
		ConfigMap configMap = ConfigMap.newMutableConfigMap();
		for (Map.Entry<String, Object> config : configs.entrySet()) {
			configMap.put(config.getKey(), config.getValue());
		}
		IBeanFactory beanFactory = PluginLoader.getPluginLoader(IBeanFactory.class).getPlugin();
		INodeTask task = beanFactory.getInstance(new ConfigurableBean(getOperatorName(), configMap.toImmutableConfigMap()), new Class[]{INodeTask.class}, ClassLoader.getSystemClassLoader());
		cache.put(configKey, task);
	}
}
