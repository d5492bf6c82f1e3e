/*
 * Keeps a map from scene name to TaichiScene, filled from published "scene" contents at startup
 * and on modify notices. Each notice supplies a name and a sceneType, and the type defaults to
 * "ab". Scenes added through addInnerSceneMap get type "direct" and an empty config and share the
 * same map, so a published scene with the same name replaces one. Deletions are acknowledged, but
 * nothing is removed.
 */
package com.brivazo.algo.taichi.server.core;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.common.config.ConfigMap;
import com.brivazo.algo.taichi.common.domain.InvokeRet;
import com.brivazo.algo.taichi.server.domain.TaichiScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SceneManager extends Refreshable {

	private static final Logger log = LoggerFactory.getLogger(SceneManager.class);

	private ConcurrentHashMap<String, TaichiScene> taichiSceneMap = new ConcurrentHashMap<>();

	private static final String REFRESHABLE_TYPE_SCENE = "scene";

	@Override
	protected String[] watchedTypeNames() {
		return new String[]{REFRESHABLE_TYPE_SCENE};
	}

	@Override
	protected void initialize(String typeName, Map<String, String> items) {
		if(REFRESHABLE_TYPE_SCENE.equals(typeName)){
			initSceneMap(items);
		}
	}

	void initSceneMap(Map<String, String> items){
		// Each item's errors are caught in updateSceneMap, so one bad scene does not stop the
		// rest.
		for (String key : items.keySet()) {
			updateSceneMap(items.get(key));
		}
	}

	InvokeRet updateSceneMap(String content){
		try {
			updateScene(content);
			return new InvokeRet(true, "success");
		} catch (Exception e) {
			log.error("init scene failed, content: {}, msg: {}", content, e.getMessage());
			return new InvokeRet(false, e.getMessage());
		}
	}

	void updateScene(String content){
		JSONObject notice = JSONObject.parseObject(content);
		// A missing name makes the put below throw, because ConcurrentHashMap rejects null keys.
		// updateSceneMap then reports the failure.
		String sceneName = notice.getString("name");
		String sceneType = notice.getString("sceneType");
		// Example: {"name":"home"} and {"name":"home","sceneType":""} both give sceneType "ab".
		if(StringUtils.isEmpty(sceneType)) {
			sceneType = "ab";
		}
		Map<String, String> temp = new HashMap<>();
		temp.put("name", sceneName);
		temp.put("sceneType", sceneType);
		// The config holds only name and sceneType, and any other fields of the notice are
		// dropped.
		ConfigMap configMap = ConfigMap.newImmutableConfigMap(temp);
		taichiSceneMap.put(sceneName, TaichiScene.of(configMap));
	}

	@Override
	public InvokeRet onModify(String type, String key, String content) {
		InvokeRet invokeRet = new InvokeRet();
		log.info("notice type: {}, content: {}", type, content);
		if (REFRESHABLE_TYPE_SCENE.equals(type)) {
			invokeRet = updateSceneMap(content);
		}else{
			// Other types are answered as successful, with a message naming the type.
			invokeRet = new InvokeRet(true, String.format("unknow notice type:%s, content: %s", type, content));
		}
		return invokeRet;
	}

	@Override
	protected InvokeRet onDelete(String typeName, String key, String config) throws Exception {
		return new InvokeRet(true, "");
	}

	public TaichiScene get(String scene) {
		// Returns null for an unknown scene.
		return taichiSceneMap.get(scene);
	}

	public void addInnerSceneMap(String scene) {
		taichiSceneMap.put(scene, TaichiScene.of(scene, "direct", ConfigMap.newImmutableConfigMap(new HashMap<>())));
	}

	public List<String> listSceneNames() {
		// Returns a snapshot of the names, so later changes to the map do not affect the list.
		return new ArrayList<>(taichiSceneMap.keySet());
	}

}
