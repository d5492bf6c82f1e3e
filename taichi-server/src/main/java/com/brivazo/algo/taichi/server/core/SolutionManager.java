/*
 * Builds and holds a DAG per solution name from published "solution" contents, using
 * DagJsonBuilder with OperatorManager. Alongside each DAG it keeps the raw config and an index
 * from operator instance key to the solution names that use it. After a config change,
 * OperatorManager calls refreshSolution, which rebuilds each indexed solution from its stored
 * config. innerSolutionMap is a separate map, written only by updateInnerSolutionMap and read by
 * getByInnerSolutionMap. Deletions are acknowledged with no change.
 */
package com.brivazo.algo.taichi.server.core;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.common.domain.InvokeRet;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.helper.DagJsonBuilder;
import com.brivazo.algo.taichi.server.helper.IDagBuilderHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SolutionManager extends Refreshable {

	private static final Logger log = LoggerFactory.getLogger(SolutionManager.class);

	@Autowired
	private OperatorManager operatorManager;

	/**
	 * Separate from the published solutions and keyed by scene name. Published notices never touch
	 * it.
	 */
	private final ConcurrentHashMap<String, IDag<TaichiContext, TaichiResult>> innerSolutionMap = new ConcurrentHashMap<> ();

	private final ConcurrentHashMap<String, IDag<TaichiContext, TaichiResult>> taichiSolutionMap = new ConcurrentHashMap<> ();

	private final ConcurrentHashMap<String, String> taichiSolutionContentMap = new ConcurrentHashMap<> ();

	/**
	 * Entries are only added: updating a solution adds its name under each operator it now uses
	 * and removes none.
	 */
	private final ConcurrentHashMap<String, Set<String>> operatorSolutionAssociated = new ConcurrentHashMap<> ();

	private static final String REFRESHABLE_TYPE_SOLUTION = "solution";

	@Override
	protected String[] watchedTypeNames() {
		return new String[]{REFRESHABLE_TYPE_SOLUTION};
	}

	@Override
	protected void initialize(String typeName, Map<String, String> items) {
		if(REFRESHABLE_TYPE_SOLUTION.equals(typeName)){
			initSolutionMap(items);
		}
	}

	void initSolutionMap(Map<String, String> items){
		for (String key : items.keySet()) {
			log.info("initSolution, name: {}", key);
			updateSolutionMap(items.get(key));
		}
		log.info("initSolution finish, size: {}", items.size());
	}

	InvokeRet updateSolutionMap(String content){
		try {
			updateSolution(content);
			return new InvokeRet(true, "success");
		} catch (Exception e) {
			log.error("init solution failed, content: {}, msg: {}", content, e.getMessage());
			return new InvokeRet(false, e.getMessage());
		}
	}

	/**
	 * The content is stored and its operators bound even when the build failed. A later operator
	 * config change can then retry the build from it. A failed build then throws, so the notice is
	 * answered as failed.
	 */
	void updateSolution(String content){
		JSONObject notice = JSONObject.parseObject(content);
		String name = notice.getString("name");
		String dagConfig = notice.getString("config");
		// Example: on a first build that fails, previous is null and no DAG is added, so the
		// identity check below still sees null and throws.
		IDag<TaichiContext, TaichiResult> previous = taichiSolutionMap.get(name);
		
		List<String> operatorsInstance = refreshSolutionMap(name, dagConfig);
		
		taichiSolutionContentMap.put(name, dagConfig);
		
		// The content is stored before the binding, so every solution name in the index has stored
		// content for refreshSolution to use.
		bindOperatorSolutionAssociated(operatorsInstance, name);
		// Only a successful build puts a new DAG.
		if (taichiSolutionMap.get(name) == previous) {
			throw new IllegalStateException(String.format("updateSolution failed, name: %s", name));
		}
	}
	
	/**
	 * On failure this logs and returns the operators parsed, none when parse failed, and the
	 * previous DAG for the name stays in taichiSolutionMap. refreshSolution looks entries up as
	 * "operator#configKey", so parse must return names in that form for a rebuild to happen.
	 */
	List<String> refreshSolutionMap(String name, String dagConfig) {
		List<String> operatorsInstance = new ArrayList<>();
		try {
			IDagBuilderHelper iDagBuilderHelper = DagJsonBuilder.getInstance(operatorManager);
			// Parse runs before create, so if create throws, the parsed operators are still
			// returned and bound.
			operatorsInstance = iDagBuilderHelper.parse(dagConfig);
			IDag<TaichiContext, TaichiResult> dag = iDagBuilderHelper.create(dagConfig);
			taichiSolutionMap.put(name, dag);
			log.info("updateSolution success, {}", name);
			return operatorsInstance;
		} catch (Exception e) {
			log.error("updateSolution failed, name: {}, msg: {}", name, e.getMessage());
			log.error("updateSolution failed, ", e);
		}
		return operatorsInstance;
	}
	
	void bindOperatorSolutionAssociated(List<String> operatorsInstance, String name) {
		// A null or empty list leaves the index unchanged.
		if(CollectionUtils.isEmpty(operatorsInstance)) {
			return;
		}
		for (String operatorInstance : operatorsInstance) {
			if (operatorSolutionAssociated.containsKey(operatorInstance)) {
				operatorSolutionAssociated.get(operatorInstance).add(name);
			} else {
				Set<String> concurrentHashSet = ConcurrentHashMap.newKeySet();
				concurrentHashSet.add(name);
				operatorSolutionAssociated.put(operatorInstance, concurrentHashSet);
			}
		}
	}
	
	void refreshSolution(String operator, String configName) {
		log.info("start refresh related Solution, by({}#{})", operator, configName);
		String operatorInstance = String.format(DagJsonBuilder.OPERATOR_INSTANCE_FROMAT, operator, configName);
		Set<String> solutions = operatorSolutionAssociated.get(operatorInstance);
		if(CollectionUtils.isEmpty(solutions)) {
			return;
		}
		for(String solution: solutions) {
			// Each rebuild reuses the last stored config. A failure is only logged and keeps the
			// previous DAG, and nothing is reported back to the caller.
			refreshSolutionMap(solution, taichiSolutionContentMap.get(solution));
		}
		log.info("refresh related Solution finished, affect: {}", solutions);
	}

	@Override
	public InvokeRet onModify(String type, String key, String content) {
		log.info("notice type: {}, content: {}", type, content);
		// The type and key are ignored, and every modify notice is treated as solution content.
		return updateSolutionMap(content);
	}

	@Override
	protected InvokeRet onDelete(String typeName, String key, String config) {
		return new InvokeRet(true, "");
	}

	public IDag<TaichiContext, TaichiResult> get(String solutionName) {
		// Null when no build for the name has ever succeeded.
		return taichiSolutionMap.get(solutionName);
	}

	public IDag<TaichiContext, TaichiResult> getByInnerSolutionMap(String sceneName) {
		return innerSolutionMap.get(sceneName);
	}

	public void updateInnerSolutionMap(String sceneName, IDag<TaichiContext, TaichiResult> idag) {
		innerSolutionMap.put(sceneName, idag);
	}

}
