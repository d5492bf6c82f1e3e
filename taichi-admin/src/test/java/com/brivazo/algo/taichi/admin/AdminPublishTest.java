/*
 * Drives the admin's HTTP endpoints through add, update and the publish state machine for
 * operators, operator configs, solutions, scenes and experiments, and checks what reaches a
 * subscriber node and the ZooKeeper tree. subscribe starts one RecordingSubscriber in a class
 * loader of its own, and it appends every event it is sent to received as a JSON string. received
 * and lastReceived filter those events by "type/key", and contents asks the subscriber, by
 * reflection, for a type's latest contents. The class lifecycle is PER_CLASS, so one subscriber
 * and one list serve every test, and each test uses names of its own so their events stay apart.
 */
package com.brivazo.algo.taichi.admin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.abtest.core.entity.Experiment;
import com.brivazo.algo.taichi.abtest.core.entity.Region;
import com.brivazo.algo.taichi.abtest.core.entity.Scene;
import com.brivazo.algo.taichi.abtest.core.service.ABTestSenceManager;
import com.brivazo.algo.taichi.abtest.core.store.AbConfigListener;
import com.brivazo.algo.taichi.abtest.core.store.AbTestZkPathBuilder;
import com.brivazo.algo.taichi.abtest.core.store.ZkStoreUtil;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestRegion;
import com.brivazo.algo.taichi.admin.service.abtest.repository.AbRegionRepository;
import com.brivazo.algo.taichi.admin.service.abtest.service.RegionService;
import com.brivazo.algo.taichi.admin.service.abtest.service.publish.AbRegionPublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;
import com.brivazo.algo.taichi.publish.domain.ContentChangedEvent;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

/**
 * Every job of the admin over HTTP. A subscriber node of roles pre-server and server (the way the
 * server joins) answers the publishes and keeps what it was sent.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminPublishTest extends AdminTestBase {

    /**
     * Online A/B root for the app name "taichi". The trailing slash lets scene and region names be
     * appended, e.g. AB_ONLINE + "sceneA/sceneA_defRegion".
     */
    static final String AB_ONLINE = AbTestZkPathBuilder.ZK_ROOT_PATH_ONLINE + "/taichi/";
    /**
     * The pre root, built the same way. A scene add writes its scene and default region under both
     * roots.
     */
    static final String AB_PRE = AbTestZkPathBuilder.ZK_ROOT_PATH_PRE + "/taichi/";

    /**
     * These three beans are used only by the region test, which calls the publish action directly
     * instead of going over HTTP.
     */
    @Autowired
    RegionService regionService;
    @Autowired
    AbRegionRepository regionRepository;
    @Autowired
    AbRegionPublishAction regionPublishAction;

    /**
     * Held as Object because its class is defined by the other loader. It cannot be cast to this
     * loader's PublishSub, so its methods are reached by reflection.
     */
    Object sub;
    /**
     * The subscriber's listeners add to this list while the tests stream over it, and a
     * copy-on-write list keeps iteration from failing on those adds. It can be handed across
     * loaders because java.util.List and String come from the JDK, which both loaders share.
     */
    final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * The subscriber gets a class loader of its own: in one loader every Endpoint shares one
     * cluster node, and a node notifying itself writes request and answer on the same notice path.
     */
    @BeforeAll
    void subscribe() throws Exception {
        // Turns each entry of the test JVM's class path into a URL, so the new loader finds the
        // same classes but defines its own copies of them.
        URL[] classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(p -> {
                    try {
                        // toURL throws a checked exception that the lambda cannot pass on, so it
                        // is wrapped in an unchecked one.
                        return new File(p).toURI().toURL();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).toArray(URL[]::new);
        // The parent is the platform loader, not the application loader. Every class outside the
        // JDK, including the cluster and ZooKeeper singletons, is therefore loaded again, and the
        // subscriber becomes a cluster node separate from the admin's.
        ClassLoader serverLoader = new URLClassLoader(classpath, ClassLoader.getPlatformClassLoader());
        // Calls the static start of the class copy in serverLoader with the in-JVM ZooKeeper's
        // connect string, so both nodes join one cluster. The returned PublishSub is kept for
        // contents.
        sub = serverLoader.loadClass(RecordingSubscriber.class.getName()).getMethod("start", String.class, List.class)
                .invoke(null, zk.getConnectString(), received);
    }

    /**
     * Parses each stored string back into an event and keeps those whose typeName + "/" + key
     * matches, e.g. "operatorConfig/opC@default", in order of arrival.
     */
    List<ContentChangedEvent> received(String typeAndKey) {
        return received.stream().map(e -> JSON.parseObject(e, ContentChangedEvent.class))
                .filter(e -> typeAndKey.equals(e.getTypeName() + "/" + e.getKey())).collect(Collectors.toList());
    }

    /**
     * Parses the content of the newest matching event. If none arrived, get(-1) throws, which
     * fails the test.
     */
    JSONObject lastReceived(String typeAndKey) {
        List<ContentChangedEvent> events = received(typeAndKey);
        return JSON.parseObject(events.get(events.size() - 1).getContent());
    }

    /**
     * The latest contents of a type as the subscriber reads them when it starts.
     */
    @SuppressWarnings("unchecked")
    Map<String, String> contents(String env, String type) throws Exception {
        // env is "pre" or "online". The result maps each key to its JSON text.
        return (Map<String, String>) sub.getClass().getMethod("getContents", String.class, String.class).invoke(sub, env, type);
    }

    /**
     * Status 0 means success. The whole answer is the failure message, so a refused call shows its
     * msg.
     */
    static void assertOk(JSONObject response) {
        assertEquals(0, response.getIntValue("status"), response.toJSONString());
    }

    /**
     * Reads a node through this loader's ZkStoreUtil singleton, which is the admin's own
     * connection and not the subscriber's.
     */
    String zkData(String path) {
        return ZkStoreUtil.getZkStoreUtil().getZooKeeperTreeClient().getDataString(path);
    }

    @Test
    void operatorsAddUpdateAndPublishThroughTheStateMachine() throws Exception {
        // A new operator starts in status edit.
        assertOk(post("/api/operator/add", new JSONObject().fluentPut("name", "opA").fluentPut("mainClassName", "com.example.OpA").fluentPut("commit", "c1")));
        // Rows are found by name because ids are generated by the database.
        JSONObject row = row(get("/api/operator/getAll"), "name", "opA");
        assertEquals("edit", row.getString("status"));
        // Sends back the fetched row with only commit changed, so its id and other fields stay as
        // stored.
        assertOk(post("/api/operator/update", row.fluentPut("commit", "c2")));
        int id = row.getIntValue("id");
        assertEquals("c2", row(get("/api/operator/getAll"), "name", "opA").getString("commit"));

        // edit→cancel is accepted but sends the subscriber nothing, hence zero events.
        assertOk(publish("/api/operator/publish", "edit", "cancel", id));
        assertEquals(0, received("operator/opA").size());
        // edit→pre sends the first notice, which carries the updated commit c2.
        assertOk(publish("/api/operator/publish", "edit", "pre", id));
        assertEquals("pre", row(get("/api/operator/getAll"), "name", "opA").getString("status"));
        // what the server's OperatorManager reads
        JSONObject notice = lastReceived("operator/opA");
        assertEquals("opA", notice.getString("name"));
        assertEquals("com.example.OpA", notice.getString("mainClassName"));
        assertEquals("c2", notice.getString("commit"));
        assertEquals("c2", JSON.parseObject(contents("pre", "operator").get("opA")).getString("commit"));

        // The count of 2 after reaching online is one notice from the pre publish plus one from
        // the steps pre→evaluate→online.
        assertOk(publish("/api/operator/publish", "pre", "evaluate", id));
        assertOk(publish("/api/operator/publish", "evaluate", "online", id));
        assertEquals("online", row(get("/api/operator/getAll"), "name", "opA").getString("status"));
        assertEquals(2, received("operator/opA").size());
        assertEquals("com.example.OpA", JSON.parseObject(contents("online", "operator").get("opA")).getString("mainClassName"));

        // No transition leads from online to pre. The answer is -1, and its msg names the start
        // status and the action.
        JSONObject refused = publish("/api/operator/publish", "online", "pre", id);
        assertEquals(-1, refused.getIntValue("status"));
        assertEquals("unprocess startStatusEnum: online, action: pre", refused.getString("msg"));
    }

    @Test
    void operatorConfigsAddUpdateListByOperatorAndPublish() throws Exception {
        assertOk(post("/api/operatorConfig/add", new JSONObject().fluentPut("operatorName", "opC").fluentPut("configKey", "default").fluentPut("config", "{\"size\":3}")));
        // A config for another operator, so the operatorName filter must give a count of 1 for
        // opC.
        assertOk(post("/api/operatorConfig/add", new JSONObject().fluentPut("operatorName", "opOther").fluentPut("configKey", "default").fluentPut("config", "{}")));
        JSONObject all = get("/api/operatorConfig/getAll?operatorName=opC");
        assertEquals(1, all.getJSONObject("data").getIntValue("count"));
        JSONObject row = row(all, "configKey", "default");
        assertOk(post("/api/operatorConfig/update", row.fluentPut("config", "{\"size\":4}")));
        int id = row.getIntValue("id");

        assertOk(publish("/api/operatorConfig/publish", "edit", "pre", id));
        assertOk(publish("/api/operatorConfig/publish", "pre", "online", id));

        assertEquals("online", row(get("/api/operatorConfig/getAll?operatorName=opC"), "configKey", "default").getString("status"));
        // An operator config's key is operatorName@configKey.
        JSONObject notice = lastReceived("operatorConfig/opC@default");
        assertEquals("opC", notice.getString("operatorName"));
        assertEquals("default", notice.getString("configKey"));
        // The config travels as a JSON string inside the notice's JSON, so it is parsed a second
        // time. The value 4 comes from the update.
        assertEquals(4, JSON.parseObject(notice.getString("config")).getIntValue("size"));
    }

    @Test
    void solutionsAddUpdateAndPublishTheLatestConfig() throws Exception {
        // The two DAGs differ only in paramsRef, which shows which one was published last.
        String dag1 = "{\"id\":\"solS\",\"task\":[{\"id\":\"opA\",\"type\":\"normal\",\"paramsRef\":\"default\"}]}";
        String dag2 = "{\"id\":\"solS\",\"task\":[{\"id\":\"opA\",\"type\":\"normal\",\"paramsRef\":\"other\"}]}";
        assertOk(post("/api/solution/add", new JSONObject().fluentPut("name", "solS").fluentPut("config", dag1)));
        JSONObject row = row(get("/api/solution/getAll"), "name", "solS");
        int id = row.getIntValue("id");
        assertOk(publish("/api/solution/publish", "edit", "pre", id));
        assertOk(publish("/api/solution/publish", "pre", "online", id));
        // After the first round the subscriber holds dag1.
        assertEquals(dag1, lastReceived("solution/solS").getString("config"));

        // an update puts it back to edit; publishing again makes the new DAG the latest one
        assertOk(post("/api/solution/update", row.fluentPut("config", dag2)));
        assertEquals("edit", row(get("/api/solution/getAll"), "name", "solS").getString("status"));
        // The same id is published again through edit→pre→online after the update set it back to
        // edit.
        assertOk(publish("/api/solution/publish", "edit", "pre", id));
        assertOk(publish("/api/solution/publish", "pre", "online", id));

        assertEquals("online", row(get("/api/solution/getAll"), "name", "solS").getString("status"));
        assertEquals(dag2, lastReceived("solution/solS").getString("config"));
        // The subscriber's online contents hold dag2 too, so the latest publish replaces the
        // earlier one there as well.
        assertEquals(dag2, JSON.parseObject(contents("online", "solution").get("solS")).getString("config"));
    }

    @Test
    void scenesAddWritesTheAbSceneAndRegionThenPublish() {
        // segmentationType 0 is listed back with the text "hash".
        assertOk(post("/api/scene/add", new JSONObject().fluentPut("name", "sceneA").fluentPut("description", "d").fluentPut("creater", "t")
                .fluentPut("segmentationType", 0).fluentPut("segmentationConfig", "{\"hashTotalBucket\":100}")));
        JSONObject row = row(get("/api/scene/getAll"), "name", "sceneA");
        assertEquals("hash", row.getString("segmentationTypeText"));

        // the A/B scene and its default region are on both roots; the default experiment is in the table
        for (String root : new String[] {AB_PRE, AB_ONLINE}) {
            // The scene node sits at root + scene name.
            assertEquals("sceneA", JSON.parseObject(zkData(root + "sceneA")).getString("name"));
            // The default region is named scene + "_defRegion", has isDefault 1, and carries the
            // scene's segmentation config with hashTotalBucket 100.
            JSONObject region = JSON.parseObject(zkData(root + "sceneA/sceneA_defRegion"));
            assertEquals(1, region.getIntValue("isDefault"));
            assertEquals(100, region.getJSONObject("segmentationConfig").get("hashTotalBucket"));
        }
        // The default experiment is named region name + "_default".
        JSONObject expt = row(get("/api/scene/listExpt?sceneName=sceneA"), "name", "sceneA_defRegion_default");
        assertEquals(1, expt.getIntValue("isDefault"));

        // Updates the description before publishing, and the published row keeps d2.
        assertOk(post("/api/scene/update", row.fluentPut("description", "d2")));
        int id = row.getIntValue("id");
        assertOk(publish("/api/scene/publish", "edit", "pre", id));
        assertOk(publish("/api/scene/publish", "pre", "online", id));
        JSONObject after = row(get("/api/scene/getAll"), "name", "sceneA");
        assertEquals("online", after.getString("status"));
        assertEquals("d2", after.getString("description"));
        // what the server's SceneManager reads
        assertEquals("sceneA", lastReceived("scene/sceneA").getString("name"));
    }

    @Test
    void experimentsAddUpdatePublishAndAreChosenByTheAbSystem() throws Exception {
        assertOk(post("/api/scene/add", new JSONObject().fluentPut("name", "sceneB").fluentPut("creater", "t")
                .fluentPut("segmentationType", 0).fluentPut("segmentationConfig", "{\"hashTotalBucket\":100}")));
        // exptB gets the rule [1,100] and a config naming a solution. Both are replaced by the
        // update further down.
        assertOk(post("/api/scene/addExpt", new JSONObject().fluentPut("name", "exptB").fluentPut("sceneName", "sceneB")
                .fluentPut("segmentationRule", "[1,100]").fluentPut("config", "{\"solution\":\"solX\"}")));
        JSONObject list = get("/api/scene/listExpt?sceneName=sceneB");
        // Two rows: the default experiment made by the scene add, plus exptB.
        assertEquals(2, list.getJSONObject("data").getIntValue("count"));
        long defaultId = row(list, "name", "sceneB_defRegion_default").getLongValue("id");
        long exptId = row(list, "name", "exptB").getLongValue("id");
        // The default experiment gets solution solDefault and an empty rule, so it stays the
        // fallback.
        assertOk(post("/api/scene/updateExpt", new JSONObject().fluentPut("id", defaultId).fluentPut("config", "{\"solution\":\"solDefault\"}").fluentPut("segmentationRule", "")));
        assertOk(post("/api/scene/updateExpt", new JSONObject().fluentPut("id", exptId).fluentPut("config", "{\"solution\":\"solB\"}").fluentPut("segmentationRule", "[1,100]")));

        // Both experiments move in one call by passing two ids.
        assertOk(publish("/api/scene/publishExpt", "edit", "pre", defaultId, exptId));
        assertEquals("pre", row(get("/api/scene/listExpt?sceneName=sceneB"), "name", "exptB").getString("status"));
        // In the pre tree an experiment sits under its scene and region path with its updated
        // config.
        assertEquals("{\"solution\":\"solB\"}", JSON.parseObject(zkData(AB_PRE + "sceneB/sceneB_defRegion/exptB")).getString("config"));
        assertOk(publish("/api/scene/publishExpt", "pre", "online", defaultId, exptId));
        assertEquals("online", row(get("/api/scene/listExpt?sceneName=sceneB"), "name", "exptB").getString("status"));

        // the A/B system reads the online tree the way the server's AbTestSystem does
        String root = new AbTestZkPathBuilder("taichi", true).getRootPath();
        // The listener fills the ABTestSenceManager singleton from changes under the online root.
        ZkStoreUtil.getZkStoreUtil().getZooKeeperTreeClient().addTreeListener(root, new AbConfigListener(root));
        AbTestParam param = new AbTestParam();
        param.setScene("sceneB");
        param.setUuid("uuid-1");
        // a region's experiments arrive in any order: wait, as AbTestSystem.waitInitFinish does, until it holds both
        Region region = null;
        // Polls up to 250 times at 20 ms, about 5 s in all, until the region holds both
        // experiments. If that never happens the loop just ends and the assertions below fail.
        for (int i = 0; i < 250 && (region == null || !region.isSubElementCountMatch(2)); i++) {
            Thread.sleep(20);
            Scene scene = ABTestSenceManager.getInstance().getSubElement("sceneB");
            region = scene == null ? null : scene.getSubElement("sceneB_defRegion");
        }
        // For uuid-1 the test expects exptB, the experiment with a rule, to be chosen over the
        // default one.
        Experiment chosen = ABTestSenceManager.getInstance().getExperiment(param);
        assertEquals("exptB", chosen.getName());
        assertEquals("solB", JSON.parseObject(chosen.getConfig()).getString("solution"));
        assertEquals("solDefault", JSON.parseObject(ABTestSenceManager.getInstance().getSubElement("sceneB")
                .getSubElement("sceneB_defRegion").getDefaultExperiment().getConfig()).getString("solution"));
    }

    @Test
    void regionsPublishedOnlineTogetherAreMarkedOnce() {
        // Each scene add creates one default region, which gives the two region ids below.
        for (String scene : new String[] {"sceneR1", "sceneR2"}) {
            assertOk(post("/api/scene/add", new JSONObject().fluentPut("name", scene).fluentPut("creater", "t")
                    .fluentPut("segmentationType", 0).fluentPut("segmentationConfig", "{\"hashTotalBucket\":100}")));
        }
        // Picks this test's regions by scene-name prefix; other tests' scenes are named otherwise.
        List<Integer> ids = regionRepository.findAll().stream()
                .filter(r -> r.getSceneName().startsWith("sceneR")).map(AbTestRegion::getId).collect(Collectors.toList());
        assertEquals(2, ids.size());
        PublishContext context = new PublishContext();
        context.setIds(ids.stream().map(Long::valueOf).collect(Collectors.toList()));

        // The spy records calls. It is swapped into the action's field and put back in finally, so
        // later tests get the real bean even if online throws.
        RegionService watched = spy(regionService);
        ReflectionTestUtils.setField(regionPublishAction, "regionService", watched);
        try {
            regionPublishAction.online(context);
        } finally {
            ReflectionTestUtils.setField(regionPublishAction, "regionService", regionService);
        }

        // one status update for the batch, not one per region of all its ids
        verify(watched).updateRegionStatus(ids, StatusEnum.ONLINE);
    }

    @Test
    void publishErrors() {
        // With no ids each publish path answers -1 with "ids is empty".
        for (String path : new String[] {"/api/scene/publish", "/api/scene/publishExpt", "/api/solution/publish"}) {
            JSONObject ret = publish(path, "edit", "pre");
            assertEquals(-1, ret.getIntValue("status"));
            assertEquals("ids is empty", ret.getString("msg"));
        }
        assertOk(post("/api/operator/add", new JSONObject().fluentPut("name", "opE").fluentPut("mainClassName", "com.example.OpE").fluentPut("commit", "c1")));
        int id = row(get("/api/operator/getAll"), "name", "opE").getIntValue("id");
        // The unknown action "fly" is refused for the operator.
        assertEquals(-1, publish("/api/operator/publish", "edit", "fly", id).getIntValue("status"));
        // The operator's id is reused on the solution path with an unknown action. The msg starts
        // with the same fixed prefix that NoServerNodeTest sees.
        JSONObject ret = publish("/api/solution/publish", "edit", "fly", id);
        assertEquals(-1, ret.getIntValue("status"));
        assertTrue(ret.getString("msg").startsWith("发布失败。"));
        // The refused calls leave the operator in edit.
        assertEquals("edit", row(get("/api/operator/getAll"), "name", "opE").getString("status"));
    }
}
