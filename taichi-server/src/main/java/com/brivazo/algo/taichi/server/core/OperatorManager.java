/*
 * Keeps one OperatorFactory per operator alias and keeps it in step with published "operator" and
 * "operatorConfig" contents. An operator notice builds or reuses a source package, registers it
 * with the bean factory, and rebuilds that alias's instances. A config notice rebuilds one keyed
 * instance and, on success, asks SolutionManager to rebuild the solutions that use it. Configs
 * only apply to aliases whose factory already exists, so operator scripts must be loaded first.
 * get is the lookup by operator name and config key.
 */
package com.brivazo.algo.taichi.server.core;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.beans.api.IBeanFactory;
import com.brivazo.algo.taichi.beans.source.api.IPackageManager;
import com.brivazo.algo.taichi.beans.source.api.PackageInfo;
import com.brivazo.algo.taichi.beans.source.api.SourcePackage;
import com.brivazo.algo.taichi.common.domain.InvokeRet;
import com.brivazo.algo.taichi.dag.core.INodeTask;
import com.brivazo.algo.taichi.plugins.impl.PluginLoader;
import com.brivazo.algo.taichi.server.config.spi.PackageManagerConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OperatorManager extends Refreshable {
	private static final Logger log = LoggerFactory.getLogger(OperatorManager.class);

	/**
	 * Keyed by the package alias name. Entries are added here but never removed.
	 */
	private ConcurrentHashMap<String, OperatorFactory> operatorRepo = new ConcurrentHashMap<>();

	private static final String REFRESHABLE_TYPE_OPERATOR = "operator";
	private static final String REFRESHABLE_TYPE_CONFIG = "operatorConfig";

	@Override
	protected String[] watchedTypeNames() {
		// Refreshable initializes the types in array order, so operators load before configs.
		// updateOperatorConfig needs the factory for operatorName to exist already.
		return new String[]{
				REFRESHABLE_TYPE_OPERATOR,
				REFRESHABLE_TYPE_CONFIG
		};
	}

	@Override
	protected void initialize(String typeName, Map<String, String> items) {
		log.info("init operator manager");
		if(REFRESHABLE_TYPE_OPERATOR.equals(typeName)){
			initOperatorScripts(items);
		}else if(REFRESHABLE_TYPE_CONFIG.equals(typeName)){
			initOperatorConfigs(items);
		}
	}

	/**
	 * The package list is read once for the whole batch. A failing item is logged and skipped, and
	 * the logged size counts the items received, not the successes.
	 */
	void initOperatorScripts(Map<String, String> items) {
		IPackageManager packageManager = PluginLoader.getPluginLoader(IPackageManager.class).getPlugin();
		Map<String, PackageInfo> packageInfoMap = packageManager.listAllPackageInfo();
		for (Map.Entry<String, String> item : items.entrySet()) {
			try {
				initOperatorScript(packageInfoMap, item.getValue());
			} catch (Exception e) {
				log.error("initOperatorScript failed, content: {}, msg: {}", item.getValue(), e.getMessage());
			}
		}
		log.info("initOperatorScripts finish, operator size: {}", items.size());
	}

	void initOperatorScript(Map<String, PackageInfo> packageInfoMap, String content) throws Exception {
		// 通过local信息对比判断是否需要重新下载 & build & reload
		JSONObject notice = JSONObject.parseObject(content);
		String name = notice.getString("name");
		String mainClassName = notice.getString("mainClassName");
		String commit = notice.getString("commit");
		// Takes the download-and-build path when there is no local package for the main class,
		// when its version differs from the commit, or when its last build failed. Example: local
		// version "a1" and notice commit "b2" means a rebuild. A notice without a commit throws
		// here, and initOperatorScripts logs it.
		if (!packageInfoMap.containsKey(mainClassName)
				|| !commit.equals(packageInfoMap.get(mainClassName).getVersion())
				|| !packageInfoMap.get(mainClassName).isBuildSuccess()) {
			String localVersion = packageInfoMap.containsKey(mainClassName) ? packageInfoMap.get(mainClassName).getVersion() : "unknow";
			log.info("{} git version is diff({}, {}), try download & reload", name, commit, localVersion);
			updateOperatorScript(content);
		} else {
			// 取出local信息
			log.info("just reload operator, ({}, {}, {})", name, mainClassName, commit);
			PackageInfo packageInfo = packageInfoMap.get(mainClassName);
			// The SourcePackage is rebuilt from the local package info with skipCompile set, so
			// the existing build is reloaded without compiling.
			SourcePackage sourcePackage = new SourcePackage();
			sourcePackage.setAliasName(packageInfo.getAliasName());
			sourcePackage.setMainClassName(packageInfo.getBeanName());
			// Built packages live under BASE_SOURCE_PATH/<beanName>.
			sourcePackage.setPath(PackageManagerConfig.BASE_SOURCE_PATH + File.separator + packageInfo.getBeanName());
			sourcePackage.setSkipCompile(true);
			loadOperatorScript(sourcePackage);
		}
	}

	void initOperatorConfigs(Map<String, String> items) {
		for (Map.Entry<String, String> item : items.entrySet()) {
			updateOperatorConfig(item.getValue());
		}
	}
	
	public InvokeRet updateOperatorConfig(String noticeContent) {
		try{
			JSONObject notice = JSONObject.parseObject(noticeContent);
			String configKey = notice.getString("configKey");
			String operatorName = notice.getString("operatorName");
			JSONObject config = JSONObject.parseObject(notice.getString("config"));
			Map<String, Object> configMap = new HashMap<>();
			// Copied into a plain HashMap, which OperatorFactory then wraps read-only.
			for(Map.Entry<String, Object> m: config.entrySet()){
				configMap.put(m.getKey(), m.getValue());
			}
			// If no factory exists for operatorName, this throws NullPointerException, which is
			// caught below and returned as a failed InvokeRet.
			operatorRepo.get(operatorName).refresh(configKey, configMap);
		}catch(Exception e){
			log.error("updateOperatorConfig failed, noticeContent: {}, msg: {}", noticeContent, e.getMessage());
			log.error("updateOperatorConfig failed", e);
			return new InvokeRet(false, e.getMessage());
		}
		return new InvokeRet(true, "success");
	}
	
	public InvokeRet updateOperatorScript(String noticeContent) {
		try {
			JSONObject notice = JSONObject.parseObject(noticeContent);
			SourcePackage sourcePackage = getSourcePackage(notice);
			loadOperatorScript(sourcePackage);
		} catch (Exception e) {
			log.error("updateOperatorScript failed, {}", e.getMessage());
			log.error("updateOperatorScript failed, detail", e);
			return new InvokeRet(false, e.getMessage());
		}
		return new InvokeRet(true, "updateScript success");
	}

	public void loadOperatorScript(SourcePackage sourcePackage) throws Exception {
		IBeanFactory beanFactory = PluginLoader.getPluginLoader(IBeanFactory.class).getPlugin();
		// Registration comes first because the factory's refresh asks the same bean factory for
		// instances under this alias.
		beanFactory.registerBean(sourcePackage);

		// A new factory builds its default instance in the constructor. An existing factory keeps
		// its default, and only its keyed instances are rebuilt by refresh().
		if(!operatorRepo.containsKey(sourcePackage.getAliasName())){
			operatorRepo.put(sourcePackage.getAliasName(), new OperatorFactory(sourcePackage.getAliasName()));
		}
		operatorRepo.get(sourcePackage.getAliasName()).refresh();
	}

	public SourcePackage getSourcePackage(JSONObject notice) throws Exception {
		String name = notice.getString("name");
		String mainClassName = notice.getString("mainClassName");
		String commit = notice.getString("commit");
		IPackageManager packageManager = PluginLoader.getPluginLoader(IPackageManager.class).getPlugin();
		PackageInfo operator = PackageInfo.gitPackageInfo(name, mainClassName, commit);
		return packageManager.buildPackage(operator);
	}

	@Override
	public InvokeRet onModify(String type, String key, String content) {
		InvokeRet invokeRet = new InvokeRet();
		log.info("notice type: {}, content: {}", type, content);
		if (REFRESHABLE_TYPE_OPERATOR.equals(type)) {
			invokeRet = updateOperatorScript(content);
		}else if(REFRESHABLE_TYPE_CONFIG.equals(type)) {
			invokeRet = updateOperatorConfig(content);
			// Dependent solutions are rebuilt only when the config was applied.
			if(invokeRet.isSuccess()){
				// The notice is parsed again here, and SolutionManager is fetched from the Spring
				// context at call time. Failures of individual solution rebuilds do not change the
				// success already returned.
				automaticRefreshSolution(content);
			}
		}else{
			invokeRet = new InvokeRet(true, String.format("unknow notice type:%s, content: %s", type, content));
		}
		return invokeRet;
	}

	public void automaticRefreshSolution(String noticeContent){
		JSONObject notice = JSONObject.parseObject(noticeContent);
		String configKey = notice.getString("configKey");
		String operatorName = notice.getString("operatorName");
		SolutionManager solutionManager = SpringContextUtils.getBean(SolutionManager.class);
		solutionManager.refreshSolution(operatorName, configKey);
	}

	@Override
	protected InvokeRet onDelete(String typeName, String key, String config) throws Exception {
		// Deletions are acknowledged as successful without removing any factory or config.
		return new InvokeRet(true, "");
	}

	/**
	 * Any failure, including a missing factory or an unknown config key, becomes a
	 * RuntimeException naming both values. An empty key returns the factory default, which may be
	 * null.
	 */
	public INodeTask get(String operator, String configKey) {
		try {
			OperatorFactory operatorFactory = operatorRepo.get(operator);
			return operatorFactory.getOperator(configKey);
		} catch (Exception e) {
			String msg = String.format("can't find operator by operator: %s, configKey: %s", operator, configKey);
			log.error(msg);
			throw new RuntimeException(msg);
		}
	}
}
