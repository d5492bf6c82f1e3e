package com.brivazo.algo.taichi.sdk.component.model;

import com.brivazo.algo.taichi.sdk.component.model.graph.TfGraph;
import com.brivazo.algo.taichi.sdk.component.model.index.TfIndexData;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tensorflow 模型描述
 */
@ToString
@EqualsAndHashCode
public class TfModel {

    private static final Logger log = LoggerFactory.getLogger(TfModel.class);

    @Getter
    @Setter
    private TfIndexData tfIndexData;

    @Getter
    @Setter
    private TfGraph tfGraph;

    /**
     * Loads the index data first, then the graph, from the same version directory, so an index
     * that fails to load leaves no TensorFlow session open. Always returns true; failure, a graph
     * that does not load included, surfaces only as an exception, which leaves the model out of
     * ModelManager.
     */
    public boolean load(String modelPath) throws Exception {
        TfIndexData tfIndexData = new TfIndexData(modelPath);
        tfIndexData.load();
        this.setTfIndexData(tfIndexData);

        TfGraph tfGraph = new TfGraph();
        if (!tfGraph.load(modelPath)) {
            throw new IllegalStateException("load model graph failed: " + modelPath);
        }
        this.setTfGraph(tfGraph);
        return true;
    }

}
