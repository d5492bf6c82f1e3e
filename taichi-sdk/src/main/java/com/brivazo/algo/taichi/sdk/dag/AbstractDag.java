/*
 * Base class for scenario graphs. A subclass defines nodes and edges in doBuild, and build wraps
 * that step with the build-listener callbacks, creates the graph named by code, and attaches a
 * per-node timing listener to the context. The code field must be set before build is called, and
 * dagGraph stays null until build finishes. The protected helpers return preset operators and
 * scatter rules for subclasses to wire in. The scatter, ACM and result helpers all pass
 * finalOutField, so those steps work on the same field.
 */
package com.brivazo.algo.taichi.sdk.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.dag.core.IDagNodeListener;
import com.brivazo.algo.taichi.dag.core.INodeTask;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.enums.MetricBizType;
import com.brivazo.algo.taichi.sdk.enums.MetricEnums;
import com.brivazo.algo.taichi.sdk.monitor.AzureMonitor;
import com.brivazo.algo.taichi.sdk.operator.common.AcmOperator;
import com.brivazo.algo.taichi.sdk.operator.common.FilterReadOperator;
import com.brivazo.algo.taichi.sdk.operator.common.FilterWriteOperator;
import com.brivazo.algo.taichi.sdk.operator.common.ResultOperator;
import com.brivazo.algo.taichi.sdk.operator.common.ScatterOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构建DAG的抽象类
 *   通过 doBuild 定义DAG
 *   可通过 buildListeners 自定义构建过程中的监听器
 */
@Data
public abstract class AbstractDag {

    private final static Logger log = LoggerFactory.getLogger(AbstractDag.class);

    /**
     * Filled in by build; it holds whatever dagBuilder.build returned for the current code.
     */
    private IDag<TaichiContext, TaichiResult> dagGraph;

    /**
     * Listeners are called in list order, both before doBuild and after the graph is built.
     */
    private List<DagBuildListener> buildListeners = new ArrayList<>();

    protected static final String finalOutField = "finalOutField";

    protected String code;

    public void build(DagContext<TaichiContext, TaichiResult> dagContext) {
        DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder = new DefaultDagBuilder<>(dagContext);
        // Set before the listeners and doBuild run, so the run result is always read from
        // TaichiContext's result.
        dagContext.setResultExtractor(TaichiContext::getTaichiResult);

        for (DagBuildListener buildListener : buildListeners) {
            buildListener.beforeBuild(dagContext);
        }

        doBuild(dagContext, dagBuilder);

        // The graph is built only after doBuild has declared every node, and afterBuild listeners
        // receive this exact instance.
        dagGraph = dagBuilder.build(code);

        for (DagBuildListener buildListener : buildListeners) {
            buildListener.afterBuild(dagGraph);
        }

        // The timing listener is added last, after all afterBuild callbacks have finished.
        appendNodeExecuteListener(dagContext);

        log.info("内置 场景 [{}] DAG 构建完成", code);
    }

    public void appendNodeExecuteListener(DagContext<TaichiContext, TaichiResult> dagContext) {
        dagContext.addDagNodeListener(new IDagNodeListener<TaichiContext>() {
            @Override
            public void onInit(String dagNodeId, TaichiContext taichiContext) {
                log.info("DagNodeListener DAG NODE#{} init. TaichiContext: {}", dagNodeId, taichiContext);
            }

            @Override
            public void beforeExecute(String dagNodeId, TaichiContext taichiContext) {
                // The start time is stored per node id in the context's system extras, so nodes
                // running on the same context do not overwrite each other.
                String key = String.format("%s_startTime", dagNodeId);
                long time = System.currentTimeMillis();
                taichiContext.putSystemExtra(key, time);
                log.debug("DagNodeListener beforeExecute DAG NODE#{}. TaichiContext: {} ;; {} , {}",
                        dagNodeId, taichiContext, key, time);
            }

            @Override
            public void afterExecute(String dagNodeId, TaichiContext taichiContext) {
                String key = String.format("%s_startTime", dagNodeId);
                try {
                    // This reads back the value that beforeExecute stored under the same key. If
                    // beforeExecute never ran for this node, the value is null and only a warning
                    // is logged.
                    Long startTime = (Long) taichiContext.getSystemExtraVal(key);
                    long endTime = System.currentTimeMillis();
                    // operator_rt
                    if (null != startTime) {
                        // Worked example: a start of 1000 ms and an end of 1250 ms give a costTime
                        // of 250.0, which is reported as the node's RT metric.
                        double costTime = endTime - startTime;
                        log.info("code: {}, dagNodeId: {}, costTime: {}", taichiContext.getTaichiParam().getCode(), dagNodeId, costTime);

                        Map<String, String> tags = buildMetricTags(taichiContext, dagNodeId);
                        AzureMonitor.getInstance().putValue(MetricBizType.OPERATOR, MetricEnums.RT, tags, costTime);
                    } else {
                        log.warn("can't get SystemExtraVal by key[{}]", key);
                    }
                } catch (Exception e) {
                    log.error("afterExecute run failed, key[" + key + "]", e);
                }
            }

            // The metric is tagged by scene code and node id, so each node in each scene gets its
            // own RT series.
            private Map<String, String> buildMetricTags(TaichiContext taichiContext, String dagNodeId) {
                Map<String, String> tags = new HashMap<>();
                tags.put("scene", taichiContext.getTaichiParam().getCode());
                tags.put("dagNodeId", dagNodeId);
                return tags;
            }
        });
    }

    /**
     * Short helper so that node declarations inside doBuild stay terse.
     */
    protected NormalDagNode<TaichiContext, TaichiResult> $(String id, INodeTask<TaichiContext, TaichiResult> nodeTask) {
        return new NormalDagNode<>(id, nodeTask);
    }

    /**
     * 打散策略：基础打散规则：价格段、类目、来源，一般DAG应该要用这个打散规则
     */
    protected List<Scatter.BreakUpRule> basicScatterRule() {
        // The rules are added in this order: price tag, category id, source. Each call returns a
        // new list, so a caller may change it without affecting other callers.
        List<Scatter.BreakUpRule> rules = new ArrayList<>();
        rules.add(new Scatter.BreakUpRule("priceTag", 1, 4));
        rules.add(new Scatter.BreakUpRule("cid", 1, 4));
        rules.add(new Scatter.BreakUpRule("source", 1, 10));
        return rules;
    }

    /**
     * The search pair uses the context scope and the recommend pair uses the user scope, and both
     * key on tradeItemId.
     */
    protected FilterReadOperator searchFilterReadOperator() {
        return new FilterReadOperator("tradeItemId", "context");
    }

    protected FilterWriteOperator searchFilterWriteOperator() {
        // The search writer differs from the recommend writer only in its second argument, 1000
        // here against 2000 there.
        return new FilterWriteOperator(3600, 1000, "tradeItemId", "context");
    }

    protected FilterReadOperator recommendFilterReadOperator() {
        return new FilterReadOperator("tradeItemId", "user");
    }

    protected FilterWriteOperator recommendFilterWriteOperator() {
        return new FilterWriteOperator(3600, 2000, "tradeItemId", "user");
    }

    protected ScatterOperator commonScatterOperator(List<Scatter.BreakUpRule> rules) {
        // The rules passed in are applied to finalOutField, the same field that the result and ACM
        // helpers read.
        return new ScatterOperator(finalOutField, rules);
    }

    protected ResultOperator commonResultOperator() {
        return new ResultOperator(finalOutField);
    }

    protected AcmOperator tradeItemIdAcmOperator() {
        return new AcmOperator(finalOutField, "tradeItemId", AcmType.ITEM);
    }

    /**
     * 构建 DAG 的方法，子类需要实现该方法，定义DAG的节点与边直接的依赖关系。
     * @param context DAG 执行时的上下文
     * @param dagBuilder DAG 构建者，用于定义DAG节点与边的依赖关系
     */
    public abstract void doBuild(final DagContext<TaichiContext, TaichiResult> context,
                                 final DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder);

}
