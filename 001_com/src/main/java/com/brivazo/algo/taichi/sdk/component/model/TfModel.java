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
     * Loads the graph first, then the index data, from the same version directory. Always returns
     * true; failure surfaces only as an exception, which leaves the model out of ModelManager.
     */
    public boolean load(String modelPath) throws Exception {
        TfGraph tfGraph = new TfGraph();
        tfGraph.load(modelPath);
        this.setTfGraph(tfGraph);

        TfIndexData tfIndexData = new TfIndexData(modelPath);
        tfIndexData.load();
        this.setTfIndexData(tfIndexData);
        return true;
    }

}
