/*
 * Loads one TensorFlow model version into a Graph and Session and runs predictions on it. load
 * uses a frozen graph file at model/model.tf.pb when present, and otherwise a SavedModel under
 * model/ with the "serve" tag, whose "serving_default" signature supplies input and output
 * aliases. predict builds a runner, turns each feed into a tensor, resolves names through those
 * aliases, runs, and wraps the outputs in ZTensor for the caller. A run timeout read from the
 * TF.TIMEOUT system property is kept in a static field shared by every instance. load must succeed
 * before predict, which uses the session it opens.
 */
package com.brivazo.algo.taichi.sdk.component.model.graph;

import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import com.brivazo.algo.taichi.sdk.util.EnvUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tensorflow.Graph;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.framework.ConfigProto;
import org.tensorflow.framework.GPUOptions;
import org.tensorflow.framework.MetaGraphDef;
import org.tensorflow.framework.RunOptions;
import org.tensorflow.framework.SignatureDef;
import org.tensorflow.framework.TensorInfo;

/**
 * tensorflow model 模型图
 *
 */

public class TfGraph {

    private static final Logger log = LoggerFactory.getLogger(TfGraph.class);

    private static final String DEFAULT_SERVING_SIGNATURE_DEF_KEY = "serving_default";

    /**
     * These stay null for frozen-graph models or when the signature is absent; lookups then return
     * null and names are used as given.
     */
    private Map<String, TensorInfo> sigInputs;
    private Map<String, TensorInfo> sigOutputs;

    private Graph modelGraph;
    private Session model;
    /**
     * Static: it is set by the first load that sees TF.TIMEOUT, then reused by every graph's runs
     * and never reset.
     */
    private static byte[] runOptionsBytes ;

    public boolean load(final String modelPath) throws Exception {

        // 初始化tf配置
        ConfigProto configProto = buildConfigProto();

        String modelFilePath = modelPath + "/model/model.tf.pb";
        File file = new File(modelFilePath);
        if(file.exists()){
            byte[] graphDef = Files.readAllBytes(Paths.get(modelFilePath));
            // An empty file yields false, which TfModel.load turns into an exception.
            if (0 == graphDef.length) {
                return false;
            }
            modelGraph = new Graph();
            try {
                modelGraph.importGraphDef(graphDef);
            } catch (IllegalArgumentException e) {
                // The graph is closed before rethrowing so a malformed graph def does not keep its
                // native resources.
                modelGraph.close();
                throw e;
            }
            // The session gets the same device config as in the SavedModel path.
            model = new Session(modelGraph, configProto.toByteArray());
        } else {
            RunOptions runOptions = RunOptions.newBuilder(RunOptions.getDefaultInstance())
                    .build();

            // The RunOptions here are defaults; the timeout applies only to runs made by predict.
            SavedModelBundle modelBundle =
                    SavedModelBundle.loader(modelPath + "/model")
                            .withConfigProto(configProto.toByteArray())
                            .withRunOptions(runOptions.toByteArray())
                            .withTags(new String[]{"serve"})
                            .load();
            if (null == modelBundle) {
                return false;
            }

            modelGraph = modelBundle.graph();
            model = modelBundle.session();

            // 解析default接口入参数与出参数
            try {
                // A parse failure is only printed; the session stays usable and names fall back to
                // raw operation names.
                MetaGraphDef metaGraph = MetaGraphDef.parseFrom(modelBundle.metaGraphDef());
                if (null != metaGraph) {
                    Map<String, SignatureDef> signatureDefMap = metaGraph.getSignatureDefMap();
                    SignatureDef signature = signatureDefMap.get(DEFAULT_SERVING_SIGNATURE_DEF_KEY);
                    if (null != signature) {
                        sigInputs = signature.getInputsMap();
                        sigOutputs = signature.getOutputsMap();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //动态设置超时时间
        String tfTimeout = System.getProperty("TF.TIMEOUT");
        if (null == runOptionsBytes && StringUtils.isNotEmpty(tfTimeout)) {
            long timeout = Long.valueOf(tfTimeout);
            // Timeouts from 0 to 4999 ms are kept and anything else becomes 5000, so "300" gives
            // 300 while "8000" or "-1" give 5000. A non-numeric value throws NumberFormatException
            // out of load.
            RunOptions runOptions = RunOptions.newBuilder(RunOptions.getDefaultInstance()).setTimeoutInMs((0 <= timeout && timeout < 5000) ? timeout : 5000).build();
            runOptionsBytes = runOptions.toByteArray();
            log.warn("update tf.timeout#{}", tfTimeout);
        }

        return  true;
    }

    /**
     * 加载Tensorflow 运行配置
     */
    public ConfigProto buildConfigProto() {
        ConfigProto configProto = null;
        // Any positive GPU count selects the GPU config.
        if (EnvUtil.getGpuCount() > 0) {
            configProto = buildGpuConfig();
        } else {
            configProto = buildCpuConfig();
        }
        log.info("ConfigProto : {}", configProto.toString());
        return configProto;
    }

    /**
     * 构建Gpu配置
     */
    public ConfigProto buildGpuConfig() {
        // Allow growth makes TensorFlow take GPU memory as needed instead of reserving it up
        // front; soft placement lets ops without a GPU kernel run on the CPU.
        GPUOptions gpuOptions = GPUOptions.newBuilder().setAllowGrowth(true).build();

        ConfigProto configProto = ConfigProto.newBuilder().setGpuOptions(gpuOptions)
                .setLogDevicePlacement(true)
                .setAllowSoftPlacement(true)
                .build();
        return configProto;
    }

    /**
     * 构建Cpu配置
     */
    public ConfigProto buildCpuConfig() {
        // The CPU device count and both thread pools all follow the core count; on 8 cores each is
        // 8.
        int cupNum = Runtime.getRuntime().availableProcessors();
        ConfigProto configProto = ConfigProto.newBuilder(ConfigProto.getDefaultInstance())
                .putDeviceCount("CPU", cupNum)
                .setInterOpParallelismThreads(cupNum)
                .setIntraOpParallelismThreads(cupNum)
                .setLogDevicePlacement(false)
                .setAllowSoftPlacement(true)
                .build();

        return configProto;
    }

    /**
     * tensorflow 预测
     */
    public List<ZTensor> predict(Map<String, Object> feeds,
                                  List<String> fetchs) {

        Session.Runner runner = formatRunner();

        // Tracks every input tensor, including ones the caller passed in, so the finally block
        // closes them all even when run throws.
        Map<String, Tensor<?>> feedMap = new HashMap<>(feeds.size());
        try {
            formatFeeds(runner, feeds, feedMap);
            formatFetchs(runner, fetchs);

            // Outputs come back in the order the fetches were added and are not closed here, so
            // the caller owns each ZTensor.
            List<Tensor<?>> tensors = runner.run();

            List<ZTensor> zTensors = new ArrayList<>(tensors.size());
            for (Tensor<?> tensor : tensors) {
                zTensors.add(new ZTensor(tensor));
            }
            return zTensors;
        } finally {
            for (Map.Entry<String, Tensor<?>> entry : feedMap.entrySet()) {
                entry.getValue().close();
            }
        }
    }

    /**
     * Runner 配置
     *
     * @return runner
     */
    private Session.Runner formatRunner() {
        // Without a configured timeout the runner uses the session's default options.
        return null == runOptionsBytes ? model.runner() : model.runner().setOptions(runOptionsBytes);
    }

    /**
     * feeds 输入参数定义
     */
    private void formatFeeds(Session.Runner runner,
                             Map<String, Object> feeds,
                             Map<String, Tensor<?>> feedMap) {
        for(Map.Entry<String, Object> entry : feeds.entrySet()) {
            String operation = entry.getKey();
            Object value = entry.getValue();
            // A key that matches a signature input alias is replaced by its graph tensor name;
            // other keys are fed as operation names directly.
            TensorInfo tensorInfo = MapUtils.getObject(sigInputs, operation);
            if (null != tensorInfo) {
                operation = tensorInfo.getName();
            }

            // Tensor.create infers type and shape from the Java value, for example a float[][] for
            // a 2-D float input.
            Tensor<?> tensor = (value instanceof Tensor) ? (Tensor<?>)value : Tensor.create(value);
            feedMap.put(operation, tensor);
            runner.feed(operation, tensor);
        }
    }

    /**
     * fetchs 输出参数定义
     */
    private void formatFetchs(Session.Runner runner, List<String> fetchs) {
        for (String operation : fetchs) {
            TensorInfo tensorInfo = MapUtils.getObject(sigOutputs, operation);
            // Fetch names use the same alias resolution as feeds, against the signature outputs.
            runner.fetch(null == tensorInfo ? operation : tensorInfo.getName());
        }
    }


}
