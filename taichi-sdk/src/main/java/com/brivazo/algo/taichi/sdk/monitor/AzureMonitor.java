/*
 * Sends application metrics to a SentryClient collector, but only in environments whose active
 * name contains "online". Elsewhere the client stays null and every put call returns at once. One
 * instance is built lazily through a holder class and reached by getInstance. Each put call names
 * the metric as bizType name dot metric name, copies the caller's tags, adds app, serverIP and env
 * tags, and feeds a value into a collector aggregated over a time slice of 10. putValue feeds both
 * an AVG and a MAX series, while putCount feeds a SUM series.
 */
package com.brivazo.algo.taichi.sdk.monitor;

import com.brivazo.algo.taichi.common.util.IpUtil;
import com.brivazo.algo.taichi.sdk.enums.MetricBizType;
import com.brivazo.algo.taichi.sdk.enums.MetricEnums;
import com.brivazo.algo.taichi.sdk.util.EnvUtil;
import com.quarafen.global.orca.common.sentry.SentryClient;
import com.quarafen.global.orca.common.sentry.collector.Collector;
import com.quarafen.global.orca.common.sentry.type.CollectorType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureMonitor{

    private static final Logger log = LoggerFactory.getLogger(AzureMonitor.class);

    private static final String METRIC_NAME_PREFIX = "taichi.";
    private static final String METRIC_APP = "taichi";

    /**
     * Stays null when the environment is not online or when SentryClient.factory throws; the put
     * methods test this and then do nothing.
     */
    private SentryClient sentryClient = null;
    /**
     * Passed as the time slice to every getCollector call, so all series built here share the same
     * aggregation window.
     */
    private final int timeSlice = 10;

    /**
     * Any failure here, including one thrown while reading the environment, is logged and
     * swallowed. getInstance still returns an instance, just one without a client.
     */
    private AzureMonitor(){
        try {
            if (EnvUtil.activeEnv.contains("online")) {
                sentryClient = SentryClient.factory(METRIC_APP);
            } else {
                log.warn("current activeEnv is [{}], skip init", EnvUtil.activeEnv);
            }
        } catch (Exception e) {
            log.error("init AzureMonitor failed", e);
        }
    }

    public static AzureMonitor getInstance() {
        return AzureMonitorInstance.instance;
    }

    /**
     * The instance is created when this holder class is first initialised, which happens on the
     * first getInstance call, so the constructor runs once.
     */
    private static class AzureMonitorInstance {
        private static final AzureMonitor instance = new AzureMonitor();
    }

    /**
     * Read once when the class is initialised and reused as the serverIP tag on every metric.
     */
    private static final String ServerIp = IpUtil.getLocalIp();

    /**
     * @param bizType     业务类型，例如：推荐引擎、管控台、合约方等
     * @param metricEnum 指标名称
     * @param tags        指标来源，若为推荐引擎的指标，则可以记录algoCode,意为指标针对某个特定算法，进行监控
     * @param value       指标的值
     */
    public void putValue(MetricBizType bizType, MetricEnums metricEnum, Map<String, String> tags, Double value) {
        if (sentryClient == null) {
            return;
        }

        // For a bizType named engine and a metric named latency, the AVG series is engine.latency
        // and the MAX series below is engine.latency.max.
        String name = String.format("%s.%s", bizType.getName(), metricEnum.getName());
        if (tags == null) {
            tags = new HashMap<>();
        }
        try {
            // Copying leaves the caller's map untouched by the common tags; each block makes its
            // own copy.
            Map<String, String> mergeTags = new HashMap<>(tags);

            addCommonTags(mergeTags);
            Collector avgCollerctor = sentryClient.getCollector(name, mergeTags, timeSlice, CollectorType.AVG);
            avgCollerctor.put(value);
        } catch (Exception e) {
            log.error("put metric avg value error.", e);
        }

        // 再put一次 max数据
        try {
            // This block has its own try, so a failure on the average series does not stop the max
            // series from being written.
            String maxName = String.format("%s.%s.%s", bizType.getName(),metricEnum.getName(), "max");
            Map<String, String> mergeTags = new HashMap<>(tags);

            addCommonTags(mergeTags);
            Collector maxCollerctor = sentryClient.getCollector(maxName, mergeTags, timeSlice, CollectorType.MAX);
            maxCollerctor.put(value);
        } catch (Exception e) {
            log.error("put metric avg value error.", e);
        }
    }

    /**
     * put count 指标，按 timeslice 导出聚合后的结果
     *
     * @param tags
     */
    public void putCount(MetricBizType bizType, MetricEnums metricEnum, Map<String, String> tags) {
        try {
            if (sentryClient == null) {
                return;
            }

            String name = String.format("%s.%s", bizType.getName(), metricEnum.getName());
            if (tags == null) {
                tags = new HashMap<>();
            }
            Map<String, String> mergeTags = new HashMap<>(tags);

            addCommonTags(mergeTags);
            Collector sumCollector = sentryClient.getCollector(name, mergeTags, timeSlice, CollectorType.SUM);
            // Each call adds one to the SUM collector, so the exported value is the number of
            // calls within the slice.
            sumCollector.put(1d);
        } catch (Exception e) {
            log.error("put metric count error.", e);
        }
    }

    /**
     * put count 指标，按 timeslice 导出聚合后的结果
     *
     * @param tags
     * @param count
     */
    public void putCount(MetricBizType bizType, MetricEnums metricEnum, Map<String, String> tags, Integer count) {
        try {
            if (sentryClient == null) {
                return;
            }

            String name = String.format("%s.%s", bizType.getName(), metricEnum.getName());
            if (tags == null) {
                tags = new HashMap<>();
            }
            Map<String, String> mergeTags = new HashMap<>(tags);

            addCommonTags(mergeTags);
            Collector sumCollector = sentryClient.getCollector(name, mergeTags, timeSlice, CollectorType.SUM);
            // Adds count instead of one, letting a caller record several events in one call.
            sumCollector.put(count);
        } catch (Exception e) {
            log.error("put metric count error.", e);
        }
    }

    private void addCommonTags(Map<String, String> tags) {
        Map<String, String> commonTags= new HashMap<>();

        commonTags.put("app", METRIC_APP);
        commonTags.put("serverIP", ServerIp);
        commonTags.put("env", EnvUtil.activeEnv);

        // putAll runs last, so any app, serverIP or env tag given by the caller is overwritten by
        // these values.
        tags.putAll(commonTags);
    }

}
