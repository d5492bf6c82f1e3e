/*
 * Runs small dags built with DefaultDagBuilder on one shared DefaultDagTaskManager. The tests
 * check results, status, metrics and dot output, along with build-time validation, listener checks
 * and the DagHelper combinators. Each node that succeeds records its id in the Ctx trace set,
 * which is sorted, so the comma-joined trace does not depend on execution order. A built dag
 * serves as a template: attachNodeContext binds a run to one Ctx, and that run is then executed.
 * The task manager is shut down once after all tests.
 */
package com.brivazo.algo.taichi.dag.core;

import com.brivazo.algo.taichi.dag.core.domain.AbstractNodeFunctionSync;
import com.brivazo.algo.taichi.dag.core.domain.AbstractNodeTaskSync;
import com.brivazo.algo.taichi.dag.core.domain.DagStatus;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagTaskManager;
import com.brivazo.algo.taichi.dag.core.domain.DefaultLogicSubDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.dag.core.domain.TheChoiceDagNode;
import com.brivazo.algo.taichi.dag.core.domain.TheEndDagNode;
import com.brivazo.algo.taichi.dag.core.exception.DagException;
import com.brivazo.algo.taichi.dag.core.helper.DagHelper;
import com.brivazo.algo.taichi.dag.core.helper.FutureResult;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DagEngineTest {

    /** The node context: the route the choice node reads, and the ids of the nodes that ran. */
    static class Ctx {
        final String route;
        /**
         * A ConcurrentSkipListSet because nodes may add from different threads, and its sorted
         * order makes the joined trace independent of which node finished first.
         */
        final Set<String> trace = new ConcurrentSkipListSet<>();

        Ctx(String route) {
            this.route = route;
        }
    }

    /**
     * Shared by every dag in these tests and stopped once in the AfterAll hook.
     */
    private static final IDagTaskManager TASKS = new DefaultDagTaskManager(4);

    @AfterAll
    static void stop() {
        TASKS.shutdown();
    }

    /**
     * Builds a normal node that sleeps sleepMs, then either throws "<id> broke" or adds its id to
     * the trace. A failing node therefore never appears in the trace.
     */
    private static NormalDagNode<Ctx, String> node(String id, long sleepMs, boolean fail) {
        return new NormalDagNode<>(id, new AbstractNodeTaskSync<Ctx, String>() {
            @Override
            public void execute(Ctx ctx) throws Exception {
                Thread.sleep(sleepMs);
                if (fail) {
                    throw new IllegalStateException(id + " broke");
                }
                ctx.trace.add(id);
            }
        });
    }

    private static NormalDagNode<Ctx, String> node(String id) {
        return node(id, 0, false);
    }

    /** A choice node named "choice" whose result is the context's route. */
    private static TheChoiceDagNode<Ctx, String, String> choiceByRoute() {
        // The returned route is matched against the branch values passed to
        // addChoiceDependencyGeneric.
        return new TheChoiceDagNode<>("choice",
                new AbstractNodeFunctionSync<Ctx, String>() {
                    @Override
                    public String execute(Ctx ctx) {
                        return ctx.route;
                    }
                });
    }

    /**
     * Each dag gets its own DagContext on the shared task manager. The result extractor turns a
     * finished run's Ctx into the sorted, comma-joined trace that executeAndReturn returns.
     */
    private static DagContext<Ctx, String> context(DagConfig config) {
        DagContext<Ctx, String> context = new DagContext<>(TASKS, config);
        context.setResultExtractor(ctx -> String.join(",", ctx.trace));
        return context;
    }

    /**
     * root -> x -> END, root -> sub{s1 -> s2} -> choice -> {a: A, b: B}; A and B are leaves of their own.
     */
    private static IDag<Ctx, String> buildChoiceDag(DagContext<Ctx, String> context) {
        // The sub dag s1 -> s2 is wired into the outer dag as one node: root precedes it and
        // choice follows it, so the dot output shows an edge from s2 to choice.
        DefaultLogicSubDagBuilder<Ctx, String> subBuilder = new DefaultLogicSubDagBuilder<>();
        subBuilder.addDependencyGeneric(node("s1"), node("s2"));
        ILogicSubDag<Ctx, String> sub = subBuilder.build("sub");

        NormalDagNode<Ctx, String> root = node("root");
        TheChoiceDagNode<Ctx, String, String> choice = choiceByRoute();
        DefaultDagBuilder<Ctx, String> builder = new DefaultDagBuilder<>(context);
        builder.addDependencyGeneric(root, node("x"));
        // END is registered through addEndDependency, and the dot check below expects an edge from
        // x to it.
        builder.addEndDependency(new TheEndDagNode<>("END", new AbstractNodeTaskSync<Ctx, String>() {
            @Override
            public void execute(Ctx ctx) {
                ctx.trace.add("END");
            }
        }));
        builder.addDependencyGeneric(root, sub);
        builder.addDependencyGeneric(sub, choice);
        builder.addChoiceDependencyGeneric(choice, "a", node("A"));
        builder.addChoiceDependencyGeneric(choice, "b", node("B"));
        return builder.build("choiceDag");
    }

    @Test
    void runsTheChosenBranchToTheExtractedResultWithMetricsAndDot() throws Exception {
        // trackMetrics(true) turns on per-node timing, and the 2000 ms timeout leaves ample room
        // for these nodes that do not sleep.
        DagConfig config = DagConfig.builder().timeoutInMillis(2000).trackMetrics(true).build();
        IDag<Ctx, String> template = buildChoiceDag(context(config));

        // With route "a" the choice picks A and B never runs. The sorted trace is
        // A,END,root,s1,s2,x. The choice node itself writes nothing to the trace.
        IDag<Ctx, String> runA = template.attachNodeContext(new Ctx("a"));
        assertEquals("A,END,root,s1,s2,x", runA.executeAndReturn());
        assertEquals(DagStatus.SUCCESS, runA.curDagStatus());

        // The same template runs again, asynchronously, with a new Ctx. Its trace holds B instead
        // of A, so the two runs keep separate traces.
        IDag<Ctx, String> runB = template.attachNodeContext(new Ctx("b"));
        assertEquals("B,END,root,s1,s2,x", runB.executeAsync().get(2, TimeUnit.SECONDS));

        // The metrics list every node that ran, including choice and the sub-dag nodes under their
        // own ids. Each node has a start time set and an end time no earlier than its start.
        IDagMetricsView metrics = runB.dagDebugMetrics();
        assertTrue(metrics.isRecordEnabled());
        assertEquals("choiceDag", metrics.dagId());
        assertEquals(new TreeSet<>(Arrays.asList("B", "END", "choice", "root", "s1", "s2", "x")),
                new TreeSet<>(metrics.dagNodeDebugMetricsMap().keySet()));
        metrics.dagNodeDebugMetricsMap().values().forEach(m ->
                assertTrue(m.startTime() > 0 && m.endTime() >= m.startTime(), m.toString()));

        // The dot graph is drawn from the template. It holds the sub dag as a cluster and labels
        // each choice edge with its branch value.
        String dot = template.toDotGraph().toGraphString();
        assertTrue(dot.startsWith("digraph choiceDag {"), dot);
        assertTrue(dot.contains("subgraph cluster_sub {"), dot);
        assertTrue(dot.contains("\"s2\" -> \"choice\""), dot);
        assertTrue(dot.contains("\"choice\" -> \"A\" [ ") && dot.contains("label=\"a\""), dot);
        assertTrue(dot.contains("\"x\" -> \"END\""), dot);
    }

    @Test
    void aChoiceResultWithoutBranchFailsTheDag() {
        TheChoiceDagNode<Ctx, String, String> choice = choiceByRoute();
        DefaultDagBuilder<Ctx, String> builder = new DefaultDagBuilder<>(
                context(DagConfig.builder().timeoutInMillis(2000).build()));
        builder.addDependencyGeneric(node("root"), choice);
        builder.addChoiceDependencyGeneric(choice, "a", node("A"));
        builder.addChoiceDependencyGeneric(choice, "b", node("B"));
        IDag<Ctx, String> dag = builder.build("rootChoice");

        // Route "c" matches neither branch, so the run fails with a DagException that names the
        // choice result.
        DagException noBranch = assertThrows(DagException.class,
                () -> dag.attachNodeContext(new Ctx("c")).executeAndReturn());
        assertTrue(noBranch.getMessage().contains("TheChoiceDagNode outDegree is empty! exec result: c"),
                noBranch.getMessage());
    }

    @Test
    void aChildUnderTheChosenAndAnotherValueRuns() throws Exception {
        TheChoiceDagNode<Ctx, String, String> choice = choiceByRoute();
        DefaultDagBuilder<Ctx, String> builder = new DefaultDagBuilder<>(
                context(DagConfig.builder().timeoutInMillis(2000).build()));
        NormalDagNode<Ctx, String> both = node("C");
        builder.addDependencyGeneric(node("root"), choice);
        builder.addChoiceDependencyGeneric(choice, "a", node("A"));
        // C is listed under both "a" and "b". With route "a" both A and C run, so a node listed
        // under several values runs when one of them is chosen.
        builder.addChoiceDependencyGeneric(choice, "a", both);
        builder.addChoiceDependencyGeneric(choice, "b", both);
        IDag<Ctx, String> dag = builder.build("sharedChild");

        assertEquals("A,C,root", dag.attachNodeContext(new Ctx("a")).executeAndReturn());
    }

    @Test
    void configuredTimeoutEndsASlowDag() {
        DefaultDagBuilder<Ctx, String> builder = new DefaultDagBuilder<>(
                context(DagConfig.builder().timeoutInMillis(100).build()));
        // fast precedes slow, which sleeps 1000 ms against a 100 ms timeout. The run must end
        // before 900 ms with status TIMEOUT and a message naming the limit.
        builder.addDependencyGeneric(node("fast"), node("slow", 1000, false));
        IDag<Ctx, String> dag = builder.build("slowDag").attachNodeContext(new Ctx("a"));

        long start = System.currentTimeMillis();
        DagException ex = assertThrows(DagException.class, dag::executeAndReturn);
        assertTrue(System.currentTimeMillis() - start < 900);
        assertTrue(ex.getMessage().contains("DAG timeout after 100ms"), ex.getMessage());
        assertEquals(DagStatus.TIMEOUT, dag.curDagStatus());
    }

    @Test
    void buildRejectsACycleAndAChoiceNodeWithoutBranches() {
        // defaultConfig is enough here, since these dags are only built and never run.
        DefaultDagBuilder<Ctx, String> cyclic = new DefaultDagBuilder<>(context(DagConfig.defaultConfig()));
        NormalDagNode<Ctx, String> a = node("a");
        NormalDagNode<Ctx, String> b = node("b");
        cyclic.addDependencyGeneric(node("start"), a);
        cyclic.addDependencyGeneric(a, b);
        // b -> a closes the loop a -> b -> a, so build throws.
        cyclic.addDependencyGeneric(b, a);
        assertThrows(DagException.class, () -> cyclic.build("cyclic"));

        TheChoiceDagNode<Ctx, String, String> choice = choiceByRoute();
        DefaultDagBuilder<Ctx, String> choiceLeaf = new DefaultDagBuilder<>(context(DagConfig.defaultConfig()));
        // A choice node with no branches ends up as an end node, so build fails.
        choiceLeaf.addDependencyGeneric(node("root"), choice);
        assertThrows(DagException.class, () -> choiceLeaf.build("choiceLeaf"));

        // a diamond is no cycle
        DefaultDagBuilder<Ctx, String> diamond = new DefaultDagBuilder<>(context(DagConfig.defaultConfig()));
        NormalDagNode<Ctx, String> top = node("top");
        NormalDagNode<Ctx, String> bottom = node("bottom");
        NormalDagNode<Ctx, String> left = node("left");
        NormalDagNode<Ctx, String> right = node("right");
        diamond.addDependencyGeneric(top, left);
        diamond.addDependencyGeneric(top, right);
        diamond.addDependencyGeneric(left, bottom);
        diamond.addDependencyGeneric(right, bottom);
        // bottom is reached through both left and right, yet build succeeds and keeps the given
        // id.
        assertEquals("diamond", diamond.build("diamond").id());
    }

    /** A node listener that reaches a DagContext through a field of a field. */
    static class Holder {
        DagContext<Ctx, String> context;
    }

    static class LeakyListener implements IDagNodeListener<Ctx> {
        /**
         * This field leads through Holder to a DagContext, which is what addDagNodeListener
         * refuses.
         */
        Holder holder;

        public void onInit(String nodeId, Ctx ctx) {
        }

        public void beforeExecute(String nodeId, Ctx ctx) {
        }

        public void afterExecute(String nodeId, Ctx ctx) {
        }
    }

    @Test
    void sharedListenersMayNotHoldADagContext() {
        DagContext<Ctx, String> context = context(DagConfig.defaultConfig());
        // The refusal is a DagException, and the listener list stays empty afterwards.
        assertThrows(DagException.class, () -> context.addDagNodeListener(new LeakyListener()));
        assertTrue(context.getDagNodeListeners().isEmpty());
    }

    @Test
    void dagHelperCollectsFailuresSafelyOrCancelsFast() throws Exception {
        // Three two-node dags: one succeeds, one fails in its second node, and one has a second
        // node that sleeps 1500 ms.
        DagConfig config = DagConfig.builder().timeoutInMillis(3000).build();
        DefaultDagBuilder<Ctx, String> okBuilder = new DefaultDagBuilder<>(context(config));
        okBuilder.addDependencyGeneric(node("one"), node("two"));
        IDag<Ctx, String> ok = okBuilder.build("ok");
        DefaultDagBuilder<Ctx, String> badBuilder = new DefaultDagBuilder<>(context(config));
        badBuilder.addDependencyGeneric(node("one"), node("bad", 0, true));
        IDag<Ctx, String> bad = badBuilder.build("bad");
        DefaultDagBuilder<Ctx, String> slowBuilder = new DefaultDagBuilder<>(context(config));
        slowBuilder.addDependencyGeneric(node("one"), node("slow", 1500, false));
        IDag<Ctx, String> slow = slowBuilder.build("slow");

        // sequenceWithFailSafe waits for every run and reports each one in input order as a
        // FutureResult. The failure of bad does not hide ok's result, and it arrives as a
        // DagException carrying the node's message.
        List<FutureResult<String>> results = DagHelper.sequenceWithFailSafe(
                ok.attachNodeContext(new Ctx("a")), bad.attachNodeContext(new Ctx("a"))).get(2, TimeUnit.SECONDS);
        assertEquals("one,two", results.get(0).getResult());
        assertFalse(results.get(1).isSuccess());
        assertInstanceOf(DagException.class, results.get(1).getThrowable());
        assertTrue(results.get(1).getThrowable().getMessage().contains("bad broke"));

        IDag<Ctx, String> slowRun = slow.attachNodeContext(new Ctx("a"));
        long start = System.currentTimeMillis();
        // sequenceWithFailFast fails as soon as bad does, well before slow's 1500 ms sleep ends,
        // and the other run is left in status CANCELLED.
        ExecutionException ex = assertThrows(ExecutionException.class, () -> DagHelper.sequenceWithFailFast(
                bad.attachNodeContext(new Ctx("a")), slowRun).get(2, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(ex.getCause().getMessage().contains("bad broke"));
        assertEquals(DagStatus.CANCELLED, slowRun.curDagStatus());
    }
}
