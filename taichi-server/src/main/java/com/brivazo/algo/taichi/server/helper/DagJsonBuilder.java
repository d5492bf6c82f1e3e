/*
 * Turns a JSON DAG definition into an executable DAG over TaichiContext and TaichiResult, and
 * separately lists the operator instances a definition refers to. create walks the "task" array in
 * order, asks OperatorManager for each node's operator by id and paramsRef, wraps it as a normal
 * or choice node, and links it to a parent seen earlier in the array. The DagContext is built from
 * the static task manager and config in TaichiDagHandle, so those must be set before create runs.
 * One shared instance is handed out through getInstance.
 */
package com.brivazo.algo.taichi.server.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.dag.core.INodeFunction;
import com.brivazo.algo.taichi.dag.core.INodeTask;
import com.brivazo.algo.taichi.dag.core.domain.AbstractDagNode;
import com.brivazo.algo.taichi.dag.core.domain.DagNodeType;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.dag.core.domain.TheChoiceDagNode;
import com.brivazo.algo.taichi.dag.core.exception.DagException;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.server.core.OperatorManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: json定义dag构造器
 */
public class DagJsonBuilder implements IDagBuilderHelper {

    private static final Logger log = LoggerFactory.getLogger(DagJsonBuilder.class);

    /**
     * Key format for an operator instance, id then paramsRef joined by '#', e.g. "recall" and "v1"
     * give "recall#v1".
     */
    public final static String OPERATOR_INSTANCE_FROMAT = "%s#%s";

    private OperatorManager operatorManager;

    /**
     * volatile lets other threads see a fully built instance in the double-checked locking below.
     */
    private static volatile IDagBuilderHelper INSTANCE;


    /**
     * Builds the single instance lazily; the operatorManager from the first call that creates it
     * is kept, and arguments of later calls are ignored.
     */
    public static IDagBuilderHelper getInstance(OperatorManager operatorManager) {
        if (INSTANCE == null) {
            synchronized (DagJsonBuilder.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DagJsonBuilder(operatorManager);
                }
            }
        }
        return INSTANCE;
    }

    private DagJsonBuilder(OperatorManager operatorManager){
        log.info("init dag json build");
        this.operatorManager = operatorManager;
    }

    /**
     * 从json对象创建dag
     *
     * @param json json化的dag字符串
     * @return dag对象
     * @throws Exception error
     */
    @SuppressWarnings("unchecked")
    @Override
    public IDag<TaichiContext, TaichiResult> create(Object json) throws Exception{
        try {
            // The argument must be a String holding a JSON object; any other type fails the cast
            // and lands in the outer catch.
            JSONObject node = JSON.parseObject((String)json);
            String dagId = node.getString("id");
            JSONArray taskNodes = node.getJSONArray("task");

            DagContext<TaichiContext, TaichiResult> dagContext = new DagContext<TaichiContext, TaichiResult>
                    (TaichiDagHandle.dagTaskManager, TaichiDagHandle.dagConfig);

            DefaultDagBuilder builder = new DefaultDagBuilder(dagContext);
            // The DAG's result is whatever TaichiResult the context holds when extraction runs.
            dagContext.setResultExtractor(context -> context.getTaichiResult());

            // Nodes built so far, keyed by task id, used to resolve parents; a repeated id
            // replaces the earlier entry, so later children link to the newer node.
            HashMap<String, AbstractDagNode<TaichiContext, TaichiResult>> id2Task = new HashMap<>();
            for (int i = 0; i < taskNodes.size(); i++) {
                JSONObject taskJson = taskNodes.getJSONObject(i);
                DagNodeConfig nodeConfig = JSON.toJavaObject(taskJson, DagNodeConfig.class);
                log.debug("dag node info : {}", nodeConfig.toString());

                // The operator's toString is called on the next line, so a null operator stops the
                // build with a NullPointerException.
                INodeTask<TaichiContext, TaichiResult> operator = operatorManager.get(nodeConfig.getId(), nodeConfig.getParamsRef());
                log.info("operator ({}:{}) info : {}", nodeConfig.getId(), nodeConfig.getParamsRef(), operator.toString());

                AbstractDagNode<TaichiContext, TaichiResult> dagNode;
                // The normal type is compared case-sensitively and the choice type ignoring case;
                // any other type is rejected.
                if (nodeConfig.getType().equals(DagNodeType.NORMAL.getDesc())) {
                    dagNode = new NormalDagNode<TaichiContext, TaichiResult>(nodeConfig.getId(),operator);
                } else if (nodeConfig.getType().equalsIgnoreCase(DagNodeType.CHOICE.getDesc())){
                    Map<String, String> config = nodeConfig.getConfig();
                    String functionName = config.get("choiceFunctionName");
                    if (StringUtils.isBlank(functionName)) {
                        throw DagException.of("Choice dag node must contains choice function");
                    }
                    String params = config.get("choiceFunctionParams");
                    Object choiceFunction;
                    try {
                        // With non-blank choiceFunctionParams the class needs a public constructor
                        // taking one String; otherwise its no-argument constructor is used. A
                        // class that is not an INodeFunction fails at the cast when the node is
                        // made.
                        if (StringUtils.isNoneBlank(params)) {
                            Constructor<?> constructor = Class.forName(functionName).getConstructor(String.class);
                            choiceFunction = constructor.newInstance(params);
                        } else {
                            choiceFunction = Class.forName(functionName).newInstance();
                        }
                    } catch (ClassNotFoundException e) {
                        // Reflection failures are rethrown with the class name, and the params
                        // where relevant, in the message; the outer catch then keeps only that
                        // message.
                        throw new ClassCastException(functionName + " class not found!");
                    } catch (NoSuchMethodException e) {
                        throw new NoSuchFieldException(functionName + " : " + params + " function not found!");
                    } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
                        throw new IllegalAccessException(functionName + " get instance failed");
                    }
                    dagNode = new TheChoiceDagNode<TaichiContext, TaichiResult, String>(nodeConfig.getId(), (INodeFunction<TaichiContext, String>) choiceFunction);
                }  else {
                    throw DagException.of("Not support dag node type : " + nodeConfig.getType());
                }
                // parent node必须先于子节点定义
                String parentName = nodeConfig.getParent();
                // A parent must be defined earlier in the task array; for example task B naming
                // parent A fails if A comes after B.
                if (StringUtils.isNoneBlank(parentName) && !id2Task.containsKey(parentName)) {
                    throw DagException.of("Not found dag parent node init");
                }
                if (StringUtils.isNoneBlank(parentName) && id2Task.containsKey(parentName)) {
                    AbstractDagNode<TaichiContext, TaichiResult> parentNode = id2Task.get(parentName);
                    //如果有配置 HitValue 说明走的是 choice依赖，否者是普通的依赖
                    String hitValue = nodeConfig.getHitValue();
                    // A hitValue attaches the node to one branch value of a choice parent, which
                    // must itself be a choice node; without it the edge is a plain dependency.
                    if (StringUtils.isNoneBlank(hitValue)) {
                        if (parentNode.isChoiceNode()) {
                            builder.addChoiceDependencyGeneric(parentNode, hitValue, dagNode);
                        } else {
                            throw DagException.of("parent node type is not choice " + parentName);
                        }
                    } else {
                        builder.addDependencyGeneric(parentNode, dagNode);
                    }

                }

                // Registered only after linking, so a task naming itself as parent is rejected
                // unless an earlier task has that id.
                id2Task.put(nodeConfig.getId(), dagNode);
            }
            // The DAG takes its id from the top-level "id" field.
            IDag<TaichiContext, TaichiResult> dag = builder.build(dagId);
            log.info("dag create success dagId: {},  {}", dagId, dag.toDotGraph().toGraphString());
            return dag;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including DagException, is printed and rethrown as a plain Exception
            // carrying only the original message.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * get operator config
     * @param json dag dsl
     * @return operator ids
     * @throws Exception err
     */
    @Override
    public List<String> parse(Object json) throws Exception {
        // Builds one id#paramsRef key per task in array order without creating operators or
        // checking parents; a null paramsRef yields the text null after '#'.
        List<String> result = new ArrayList<>();
        try {
            JSONObject node = JSON.parseObject((String)json);
            node.getString("id");
            JSONArray taskNodes = node.getJSONArray("task");

            for (int i = 0; i < taskNodes.size(); i++) {
                JSONObject taskJson = taskNodes.getJSONObject(i);
                DagNodeConfig nodeConfig = JSON.toJavaObject(taskJson, DagNodeConfig.class);

                String operator = nodeConfig.getId();
                String operatorConfig = nodeConfig.getParamsRef();
                result.add(String.format(OPERATOR_INSTANCE_FROMAT, operator, operatorConfig));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

}
