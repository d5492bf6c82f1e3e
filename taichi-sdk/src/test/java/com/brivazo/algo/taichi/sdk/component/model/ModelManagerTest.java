/*
 * Writes small TensorFlow models and index files into a temporary directory, loads them once
 * through the static ModelManager.loadLocalModels, then checks what was loaded through new
 * ModelManager instances. The layout is model name / version / model or data: two versions of
 * "ctr", a SavedModel "ranker", a model "bad" with a faulty index file, and an empty "empty"
 * directory. The tests check that the newest version is chosen, that bad and empty models are left
 * out, that frozen graphs and SavedModels both compute sigmoid(x·w + b), and how each index file
 * type is parsed. The class runs only when os.arch is amd64 or x86_64.
 */
package com.brivazo.algo.taichi.sdk.component.model;

import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import com.brivazo.algo.taichi.sdk.component.model.index.TfIndexData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;
import org.tensorflow.Graph;
import org.tensorflow.Output;
import org.tensorflow.Tensor;
import org.tensorflow.framework.DataType;
import org.tensorflow.framework.GraphDef;
import org.tensorflow.framework.MetaGraphDef;
import org.tensorflow.framework.SavedModel;
import org.tensorflow.framework.SignatureDef;
import org.tensorflow.framework.TensorInfo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loads tiny models written here (a frozen graph y = sigmoid(x * w + b) and the same graph as a
 * SavedModel with a serving signature) plus index files, through ModelManager.
 */
@EnabledIfSystemProperty(named = "os.arch", matches = "amd64|x86_64")
class ModelManagerTest {

    @TempDir
    static Path base;

    /**
     * One input row [1, 2] for the [n, 2] placeholder.
     */
    private static final float[][] X = {{1f, 2f}};

    @BeforeAll
    static void writeModels() throws Exception {
        // ctr: version 9 and the newer version 10 (other weights), with index files
        write(base.resolve("ctr/9/model/model.tf.pb"), graph(new float[][]{{1f}, {1f}}, 0f));
        // Version 10 uses weights [0.5, -1] and bias 0.25, unlike version 9, so the predicted
        // value shows which version was loaded.
        write(base.resolve("ctr/10/model/model.tf.pb"), graph(new float[][]{{0.5f}, {-1f}}, 0.25f));
        // Keys are separated from values by a space or a tab; the blank line is skipped, and key b
        // appears twice.
        write(base.resolve("ctr/10/data/item.str2float.index.kv"), "a 0.5\n\nb\t1.5\nb 2.5\n".getBytes());
        // The "kvv-3" suffix fixes the vector length at 3; the lines test empty tokens and extra
        // tokens.
        write(base.resolve("ctr/10/data/emb.long2float.index.kvv-3"), "7 0.1,,0.3\n8 1,2,3,4\n".getBytes());
        // Has no index suffix, so it is expected to be ignored.
        write(base.resolve("ctr/10/data/notes.txt"), "not an index".getBytes());
        // A kvv file without a length, which the tests expect to be skipped.
        write(base.resolve("ctr/10/data/vec.long2float.index.kvv"), "7 0.1,0.2\n".getBytes());
        // ranker: a SavedModel whose serving signature names input "features" and output "score"
        write(base.resolve("ranker/3/model/saved_model.pb"), savedModel(graph(new float[][]{{0.5f}, {-1f}}, 0.25f)));
        // bad: an index file with too many invalid lines makes the whole model fail to load
        write(base.resolve("bad/1/model/model.tf.pb"), graph(new float[][]{{1f}, {1f}}, 0f));
        // Two of the three lines are invalid, which makes the whole "bad" model fail to load even
        // though its graph is valid.
        write(base.resolve("bad/1/data/item.str2int.index.kv"), "x\ny\na 1\n".getBytes());
        Files.createDirectories(base.resolve("empty"));

        // Must run after every file is written; new ModelManager instances in the tests see what
        // this static call loaded.
        ModelManager.loadLocalModels(base.toString());
    }

    @Test
    void loadsNewestVersionOfEachModelAndPredicts() {
        ModelManager manager = new ModelManager();
        List<String> models = manager.listModels();
        assertTrue(models.containsAll(List.of("ctr", "ranker")), models.toString());
        // Neither a model whose index failed nor a directory without versions is listed.
        assertFalse(models.contains("bad") || models.contains("empty"), models.toString());
        assertNull(manager.getTFModel("missing"));

        // With version 10: 0.5·1 − 1·2 + 0.25 = −1.25, and sigmoid(−1.25) ≈ 0.2227; version 9
        // would give sigmoid(3) ≈ 0.953.
        float expected = (float) (1 / (1 + Math.exp(-(0.5 * 1 - 1 * 2 + 0.25))));
        // frozen graph: raw operation names
        List<ZTensor> out = manager.getTFModel("ctr").getTfGraph()
                .predict(Map.<String, Object>of("x", Tensor.create(X)), List.of("y"));
        // Shape [1, 1]: one input row and one output column.
        assertArrayEquals(new long[]{1, 1}, out.get(0).shape());
        assertEquals(expected, out.get(0).copyTo(new float[1][1])[0][0], 1e-6);
        // SavedModel: signature keys are mapped to the graph's tensors; plain arrays are converted
        out = manager.getTFModel("ranker").getTfGraph()
                .predict(Map.<String, Object>of("features", X), List.of("score"));
        assertEquals(expected, out.get(0).copyTo(new float[1][1])[0][0], 1e-6);
    }

    @Test
    void readsIndexFilesOfModel() {
        TfIndexData index = new ModelManager().getTFModel("ctr").getTfIndexData();
        // Two distinct keys, a and b; the blank line adds nothing.
        assertEquals(2, index.getIndexSize("item"));
        // Files in the data directory that are not indexes, and kvv files without a length, report
        // size 0.
        assertEquals(0, index.getIndexSize("notes"));
        // a kvv file without its length is skipped
        assertEquals(0, index.getIndexSize("vec"));
        assertEquals(0.5f, (Float) index.getIndexValue("item", "a"));
        // a later line with the same key wins
        assertEquals(2.5f, (Float) index.getIndexValue("item", "b"));
        // The given default is returned for a missing key.
        assertEquals(-1f, (Float) index.getIndexValue("item", "c", -1f));
        assertTrue(index.checkIndex("item", "a", 0.5f));
        assertFalse(index.checkIndex("item", "c"));
        // kvv-3: empty tokens become 0, extra tokens are dropped
        assertArrayEquals(new float[]{0.1f, 0f, 0.3f}, index.getIndexValue("emb", 7L));
        assertArrayEquals(new float[]{1f, 2f, 3f}, index.getIndexValue("emb", 8L));
        // getStatus maps each index name to its type and size; the kvv type is reported as
        // "long2float-v.index.kvv", not as the file suffix.
        assertEquals(Map.of("type", "long2float-v.index.kvv", "size", 2), index.getStatus().get("emb"));
        assertEquals(Map.of("type", "str2float.index.kv", "size", 2), index.getStatus().get("item"));
    }

    /** y = sigmoid(x * w + b), x a float [n, 2] placeholder. */
    private static byte[] graph(float[][] w, float b) {
        // The ops are named x and y, which predict feeds and fetches by name and which the
        // signature refers to as x:0 and y:0; w must be [2, 1] to match the [n, 2] input.
        try (Graph g = new Graph()) {
            Output<?> x = g.opBuilder("Placeholder", "x").setAttr("dtype", org.tensorflow.DataType.FLOAT).build().output(0);
            Output<?> mm = g.opBuilder("MatMul", "mm").addInput(x).addInput(constant(g, "w", w)).build().output(0);
            Output<?> logit = g.opBuilder("Add", "logit").addInput(mm).addInput(constant(g, "b", new float[]{b})).build().output(0);
            g.opBuilder("Sigmoid", "y").addInput(logit).build();
            // The serialized GraphDef is written as the frozen model and also embedded in the
            // SavedModel.
            return g.toGraphDef();
        }
    }

    private static Output<?> constant(Graph g, String name, Object value) {
        // The tensor is closed once the op is built; it only has to live while its value is set as
        // an attribute.
        try (Tensor<?> t = Tensor.create(value)) {
            return g.opBuilder("Const", name).setAttr("dtype", t.dataType()).setAttr("value", t).build().output(0);
        }
    }

    private static byte[] savedModel(byte[] graphDef) throws Exception {
        // The signature maps external keys to graph tensor names and uses the serving predict
        // method name.
        SignatureDef signature = SignatureDef.newBuilder()
                .putInputs("features", TensorInfo.newBuilder().setName("x:0").setDtype(DataType.DT_FLOAT).build())
                .putOutputs("score", TensorInfo.newBuilder().setName("y:0").setDtype(DataType.DT_FLOAT).build())
                .setMethodName("tensorflow/serving/predict").build();
        // The "serve" tag and the "serving_default" key are what a SavedModel loader looks for by
        // default.
        MetaGraphDef metaGraph = MetaGraphDef.newBuilder().setGraphDef(GraphDef.parseFrom(graphDef))
                .setMetaInfoDef(MetaGraphDef.MetaInfoDef.newBuilder().addTags("serve"))
                .putSignatureDef("serving_default", signature).build();
        return SavedModel.newBuilder().setSavedModelSchemaVersion(1).addMetaGraphs(metaGraph).build().toByteArray();
    }

    private static void write(Path file, byte[] bytes) throws Exception {
        // Creates the nested name/version/kind directories first, since Files.write does not
        // create parents.
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }
}
