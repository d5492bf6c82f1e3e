package com.brivazo.algo.taichi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.abtest.api.domain.AbTestParam;
import com.brivazo.algo.taichi.abtest.core.service.ABTestSenceManager;
import com.brivazo.algo.taichi.abtest.core.store.AbTestZkPathBuilder;
import com.brivazo.algo.taichi.dag.core.domain.AbstractNodeFunctionSync;
import com.brivazo.algo.taichi.publish.domain.PubResult;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.server.core.OperatorManager;
import com.brivazo.algo.taichi.server.core.SolutionManager;
import com.brivazo.algo.taichi.server.sytem.Application;
import com.brivazo.algo.taichi.stubs.gitlab.GitlabStubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * The server in a Spring context on a real ZooKeeper (in-JVM, 127.0.0.1:22181 as in the test
 * application-local.yaml), fed the way the admin feeds it: operators compiled from the example
 * package's source served by the GitLab stand-in (127.0.0.1:28080), their configs, solutions and a
 * scene published through PublishAdmin, and the A/B scene, region and experiments written to
 * ZooKeeper's A/B paths.
 */
@SpringBootTest(classes = TaichiServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TaichiServerTest {

    private static final File REPOS = new File("target/gitlab-repos");
    private static final Path REPO = new File(REPOS, "taichi-operators").toPath();
    private static final Path EXAMPLE = new File("src/main/java/com/taichi/script/example").toPath();

    private static final CuratorFramework ZK;

    static {
        // Both run before the Spring context, which joins the cluster while it starts.
        try {
            new TestingServer(22181, true);
            ZK = CuratorFrameworkFactory.newClient("127.0.0.1:22181", new RetryOneTime(100));
            ZK.start();
            FileSystemUtils.deleteRecursively(REPOS);
            FileSystemUtils.copyRecursively(new File("../examples/taichi-operators"), REPO.toFile());
            // the choice node's own operator (a choice node is looked up as an operator too)
            Files.writeString(REPO.resolve(EXAMPLE).resolve("ExampleRouteOperator.java"),
                    "package com.taichi.script.example;\n"
                    + "public class ExampleRouteOperator extends com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync {\n"
                    + "    public void execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext taichiContext) {}\n"
                    + "}\n");
            git("init", "-q");
            GitlabStubServer.start(28080, REPOS, "taichi-local-token");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Choice function of the choice solution: the request's params.branch. */
    public static class BranchOfRequest extends AbstractNodeFunctionSync<TaichiContext, String> {
        @Override
        public String execute(TaichiContext taichiContext) {
            return String.valueOf(taichiContext.getTaichiParam().getParams().get("branch"));
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private SolutionManager solutionManager;

    @Autowired
    private OperatorManager operatorManager;

    @BeforeAll
    void publishExample() throws Exception {
        String commit = commitAll();
        JSONObject choice = item("solution", new JSONObject().fluentPut("name", "solChoice").fluentPut("config", dag("solChoice",
                task("exampleRecall", "normal", "five", null, null),
                task("exampleRoute", "choice", null, "exampleRecall", null)
                        .fluentPut("config", new JSONObject().fluentPut("choiceFunctionName", BranchOfRequest.class.getName())),
                task("exampleRank", "normal", "b", "exampleRoute", "rank"))));
        // the scene goes by the admin's "pre" step, to the role pre-server that the server joined
        // with too (taichi.cluster.node.roles)
        JSONObject sceneItem = item("scene", new JSONObject().fluentPut("name", "exampleScene").fluentPut("sceneType", "ab"))
                .fluentPut("role", "pre-server").fluentPut("env", "pre");
        assertPublished(publish(operator("exampleRecall", commit), operator("exampleRank", commit), operator("exampleRoute", commit),
                config("exampleRecall", "five", "{\"size\":5,\"prefix\":\"item\"}"),
                config("exampleRank", "a", "{\"order\":\"desc\",\"tag\":\"A\"}"),
                config("exampleRank", "b", "{\"order\":\"asc\",\"tag\":\"B\"}"),
                solution("solA", "a"), solution("solB", "b"), solution("solutionHpTest", "b"), choice, sceneItem));

        // what the admin writes for an A/B scene: the scene, its default region (uuid split on the
        // first character) and two experiments, each naming a solution
        String scene = new AbTestZkPathBuilder("taichi", true).getRootPath() + "/exampleScene";
        writeAb(scene, new JSONObject().fluentPut("name", "exampleScene").toJSONString());
        writeAb(scene + "/default", new JSONObject().fluentPut("name", "default").fluentPut("isDefault", 1)
                .fluentPut("segmentationType", 1).fluentPut("segmentationConfig", new JSONObject().fluentPut("uuidShuntPosition", 1)).toJSONString());
        writeAb(scene + "/default/base", experiment(1, "base", 1, "", "solA"));
        writeAb(scene + "/default/digits", experiment(2, "digits", 0, "0,1,2,3,4,5,6,7,8,9", "solB"));
        awaitExperiment("1-user", "digits");
        awaitExperiment("a-user", "base");
    }

    @Test
    void status() {
        assertEquals("SUCCESS", rest.getForObject("/status", String.class));
    }

    @Test
    void abSceneQueryRunsTheExperimentsSolution() {
        // uuid "a…" falls to the default experiment (solA: desc, tag A), "1…" to "digits" (solB: asc, tag B)
        JSONObject a = query("/api/query", "exampleScene", "a-user", null);
        JSONObject b = query("/query", "exampleScene", "1-user", null);
        assertEquals(200, a.getIntValue("code"), a.toJSONString());
        assertEquals(List.of("item-5", "item-4", "item-3"), column(a, "itemId"));
        assertEquals(List.of("A", "A", "A"), column(a, "tag"));
        assertEquals(200, b.getIntValue("code"), b.toJSONString());
        assertEquals(List.of("item-1", "item-2", "item-3"), column(b, "itemId"));
        assertEquals(List.of("B", "B", "B"), column(b, "tag"));
        // a request without uid (a user known by device only) is split by its uuid as well
        JSONObject anonymous = JSONObject.parseObject(rest.postForObject("/api/query", new JSONObject()
                .fluentPut("code", "exampleScene").fluentPut("uuid_did", "1-user").fluentPut("rows", 3), String.class));
        assertEquals(List.of("B", "B", "B"), column(anonymous, "tag"));

        JSONObject unknown = query("/api/query", "noSuchScene", "a-user", null);
        assertEquals(500, unknown.getIntValue("code"));
        assertTrue(unknown.getString("msg").contains("unknow scene(noSuchScene)"), unknown.getString("msg"));
    }

    @Test
    void choiceSolutionRunsTheChosenBranch() {
        zkExperiment("choice", "xyz", "solChoice");
        JSONObject result = query("/api/query", "exampleScene", "x-user", "rank");
        assertEquals(200, result.getIntValue("code"), result.toJSONString());
        assertEquals(List.of("item-1", "item-2", "item-3"), column(result, "itemId"));
    }

    @Test
    void testqueryRunsSolutionHpTest() {
        JSONObject param = new JSONObject().fluentPut("code", "any").fluentPut("uid", 7).fluentPut("rows", 2);
        JSONObject result = JSONObject.parseObject(rest.postForObject("/testquery", param, String.class));
        assertEquals(List.of("item-1", "item-2"), column(result, "itemId"));
    }

    @Test
    void metaListsModelsAndScenes() {
        JSONObject meta = JSONObject.parseObject(rest.getForObject("/_meta", String.class));
        assertTrue(meta.get("models") instanceof JSONArray, meta.toJSONString());
        assertTrue(meta.getJSONArray("scene").containsAll(List.of("exampleScene", "directly_scene_test")), meta.toJSONString());
    }

    @Test
    void publishedChangesApplyLive() throws Exception {
        assertPublished(publish(config("exampleRank", "live", "{\"order\":\"desc\",\"tag\":\"L1\"}"), solution("solLive", "live")));
        zkExperiment("live", "l", "solLive");
        assertEquals("L1", column(query("/api/query", "exampleScene", "l-user", null), "tag").get(0));

        // a new config of an operator rebuilds the solutions using it
        assertPublished(publish(config("exampleRank", "live", "{\"order\":\"desc\",\"tag\":\"L2\"}")));
        assertEquals("L2", column(query("/api/query", "exampleScene", "l-user", null), "tag").get(0));

        // the operator at a new commit is recompiled and replaces the running code; a failure
        // reaches the publisher with the server's message
        Path rank = REPO.resolve(EXAMPLE).resolve("ExampleRankOperator.java");
        Files.writeString(rank, Files.readString(rank).replace("VERSION = \"v1\"", "VERSION = \"v2\""));
        List<PubResult> results = publish(operator("exampleRank", commitAll()), config("noSuchOperator", "x", "{}"));
        assertPublished(results.subList(0, 1));
        assertEquals("v2", column(query("/api/query", "exampleScene", "l-user", null), "version").get(0));
        assertFalse(results.get(1).isSuccess());
        assertTrue(results.get(1).getErrorMsg().contains("is null"), results.get(1).getErrorMsg());
    }

    @Test
    void aSolutionPublishedBeforeItsConfigFailsAndIsBuiltWhenTheConfigComes() {
        String solLate = solution("solLate", "late").getJSONObject("body").toJSONString();
        assertFalse(solutionManager.onModify("solution", "solLate", solLate).isSuccess());
        assertNull(solutionManager.get("solLate"));

        String late = config("exampleRank", "late", "{\"order\":\"asc\",\"tag\":\"late\"}").getJSONObject("body").toJSONString();
        assertTrue(operatorManager.onModify("operatorConfig", "exampleRank", late).isSuccess());
        assertNotNull(solutionManager.get("solLate"));
    }

    @Test
    void applicationPrintsTheDirectScene() throws Exception {
        // the README way: its own JVM on a plain classpath, joining the cluster under another role
        String output = java(Application.class, "application");
        // the line printed after the scene's DAG ran: a successful TaichiResult (an unknown scene gives code 500)
        assertTrue(output.lines().anyMatch(line -> line.startsWith("TaichiResult(code=200")), output);
    }

    /** Runs the class's main in a JVM of its own on this classpath, as a cluster node of the role, until it ends or has printed a TaichiResult. */
    private static String java(Class<?> main, String role, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("TAICHI_CLUSTER_NODE_ROLES", role);
        File log = new File("target/" + main.getSimpleName() + ".log");
        Process process = builder.redirectOutput(log).start();
        try {
            // AdminPublisher ends by itself; Application keeps running once it printed its result line
            long deadline = System.currentTimeMillis() + 120000;
            while (process.isAlive() && !Files.readString(log.toPath()).matches("(?s).*\nTaichiResult\\(.*\n.*")) {
                assertTrue(System.currentTimeMillis() < deadline, main + " did not end");
                Thread.sleep(200);
            }
        } finally {
            process.destroyForcibly();
        }
        return Files.readString(log.toPath());
    }

    // ---- publishing as the admin does ----

    private static JSONObject operator(String name, String commit) {
        return item("operator", new JSONObject().fluentPut("name", name)
                .fluentPut("mainClassName", "com.taichi.script.example." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Operator")
                .fluentPut("commit", commit));
    }

    private static JSONObject config(String operator, String key, String config) {
        return item("operatorConfig", new JSONObject().fluentPut("operatorName", operator).fluentPut("configKey", key).fluentPut("config", config));
    }

    private static JSONObject solution(String name, String rankConfig) {
        return item("solution", new JSONObject().fluentPut("name", name).fluentPut("config", dag(name,
                task("exampleRecall", "normal", "five", null, null),
                task("exampleRank", "normal", rankConfig, "exampleRecall", null))));
    }

    private static JSONObject item(String type, JSONObject body) {
        return new JSONObject().fluentPut("type", type).fluentPut("role", "server").fluentPut("env", "online").fluentPut("body", body);
    }

    /**
     * Publishes through PublishAdmin from another JVM, a cluster node of role admin: in one JVM all
     * Endpoints share the first one's node, and a node's notice to itself shares its path with the
     * answer. Returns the PubResults.
     */
    private static List<PubResult> publish(JSONObject... items) throws Exception {
        String output = java(AdminPublisher.class, "admin", Arrays.stream(items).map(item -> item.toJSONString()).toArray(String[]::new));
        List<PubResult> results = output.lines().filter(line -> line.startsWith("PUBLISHED "))
                .map(line -> JSONObject.parseObject(line.substring("PUBLISHED ".length())))
                .map(result -> new PubResult(result.getBooleanValue("success"), result.getString("errorMsg"))).collect(Collectors.toList());
        assertEquals(items.length, results.size(), output);
        return results;
    }

    private static void assertPublished(List<PubResult> results) {
        results.forEach(result -> assertTrue(result.isSuccess(), result.getErrorMsg()));
    }

    private static String dag(String id, JSONObject... tasks) {
        return new JSONObject().fluentPut("id", id).fluentPut("task", List.of(tasks)).toJSONString();
    }

    private static JSONObject task(String id, String type, String paramsRef, String parent, String hitValue) {
        return new JSONObject().fluentPut("id", id).fluentPut("type", type).fluentPut("paramsRef", paramsRef)
                .fluentPut("parent", parent).fluentPut("hitValue", hitValue);
    }

    private static String experiment(long id, String name, int isDefault, String rule, String solution) {
        return new JSONObject().fluentPut("id", id).fluentPut("name", name).fluentPut("isDefault", isDefault)
                .fluentPut("segmentationRule", rule)
                .fluentPut("config", new JSONObject().fluentPut("solution", solution).toJSONString()).toJSONString();
    }

    /** Adds an experiment taking the uuids that start with one of the letters. */
    private static void zkExperiment(String name, String letters, String solution) {
        String region = new AbTestZkPathBuilder("taichi", true).getRootPath() + "/exampleScene/default";
        writeAb(region + "/" + name, experiment(name.hashCode(), name, 0, letters, solution));
        awaitExperiment(letters.charAt(0) + "-user", name);
    }

    /**
     * Creates the node with its data at once (the admin's ZkStoreUtil.write creates it first with
     * Curator's default data, which the A/B listener can read before the real data is set).
     */
    private static void writeAb(String path, String json) {
        try {
            ZK.create().creatingParentsIfNeeded().forPath(path, json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the A/B system, fed by ZooKeeper's events, puts the uuid in the experiment. */
    private static void awaitExperiment(String uuid, String experiment) {
        AbTestParam param = new AbTestParam();
        param.setScene("exampleScene");
        param.setRegionTag("");
        param.setUuid(uuid);
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (experiment.equals(ABTestSenceManager.getInstance().getExperiment(param).getName())) {
                    return;
                }
            } catch (RuntimeException notYetLoaded) {
                // the scene or its region is not there yet
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50));
        }
        throw new AssertionError(uuid + " never reached experiment " + experiment);
    }

    private JSONObject query(String path, String scene, String uuid, String branch) {
        JSONObject param = new JSONObject().fluentPut("code", scene).fluentPut("uuid_did", uuid).fluentPut("uid", 7).fluentPut("rows", 3);
        if (branch != null) {
            param.put("params", new JSONObject().fluentPut("branch", branch));
        }
        return JSONObject.parseObject(rest.postForObject(path, param, String.class));
    }

    private static List<Object> column(JSONObject result, String field) {
        JSONArray data = result.getJSONArray("data");
        return data.stream().map(row -> ((JSONObject) row).get(field)).collect(Collectors.toList());
    }

    private static String commitAll() throws Exception {
        git("add", "-A");
        git("-c", "user.name=test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "example");
        return git("rev-parse", "HEAD").trim();
    }

    private static String git(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "git";
        command[1] = "-C";
        command[2] = REPO.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
