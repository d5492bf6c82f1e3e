/*
 * Builds a dag by registering nodes in an insertion-ordered map keyed by node id and linking each
 * parent and child in both directions. The generic add methods check the runtime node classes and
 * route to the typed addDependency or addChoiceDependency overloads. The sub-dag variants first
 * register every node of the sub-dag, then link through its start or end nodes. Choice edges go
 * into the choice node's per-choice child sets instead of its plain out-degree. End dependencies
 * attach to whichever NormalDagNode has no outgoing edges at the moment of the call, so the order
 * of calls shapes the graph.
 */
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.dag.core.IBasicDagBuilder;
import com.brivazo.algo.taichi.dag.core.IDagNode;
import com.brivazo.algo.taichi.dag.core.ILogicSubDag;
import com.brivazo.algo.taichi.dag.core.exception.DagException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractBasicDagBuilder<NodeContext, Result> implements IBasicDagBuilder<NodeContext, Result> {

    /**
     * Holds the one registered instance per id; every linking method passes its nodes through
     * getOrAdd first. Insertion order also sets the order in which currentNormalEndNodes returns
     * leaves.
     */
    protected final Map<String, AbstractDagNode<NodeContext, Result>> nodes = new LinkedHashMap<>(32);

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addDependencyGeneric(IDagNode<NodeContext, Result> parent, IDagNode<NodeContext, Result> child) {
        if (parent instanceof NormalDagNode && child instanceof NormalDagNode) {
            this.addDependency((NormalDagNode) parent, (NormalDagNode) child);
        } else if (parent instanceof NormalDagNode && child instanceof TheChoiceDagNode) {
            this.addDependency((NormalDagNode) parent, (TheChoiceDagNode) child);
        } else if (parent instanceof NormalDagNode && child instanceof TheEndDagNode) {
            this.addDependency((NormalDagNode) parent, (TheEndDagNode) child);
        } else {
            throw unSupportException(parent, child);
        }
    }

    @Override
    public void addDependencyGeneric(IDagNode<NodeContext, Result> parent, ILogicSubDag<NodeContext, Result> child) {
        this.addAllNodes(child);
        for (IDagNode<NodeContext, Result> theStartsNode : child.theStartsNodes()) {
            this.addDependencyGeneric(parent, theStartsNode);
        }
    }

    @Override
    public void addDependencyGeneric(ILogicSubDag<NodeContext, Result> parent, IDagNode<NodeContext, Result> child) {
        addAllNodes(parent);
        for (IDagNode<NodeContext, Result> theEndsNode : parent.theEndsNodes()) {
            addDependencyGeneric(theEndsNode, child);
        }
    }

    @Override
    public void addDependencyGeneric(ILogicSubDag<NodeContext, Result> parent, ILogicSubDag<NodeContext, Result> child) {
        addAllNodes(parent);
        addAllNodes(child);
        for (IDagNode<NodeContext, Result> theEndsNode : parent.theEndsNodes()) {
            for (IDagNode<NodeContext, Result> theStartsNode : child.theStartsNodes()) {
                addDependencyGeneric(theEndsNode, theStartsNode);
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void addChoiceDependencyGeneric(IDagNode<NodeContext, Result> parent, T choice, IDagNode<NodeContext, Result> child) {
        if (parent instanceof TheChoiceDagNode && child instanceof NormalDagNode) {
            this.addChoiceDependency((TheChoiceDagNode) parent, choice, (NormalDagNode) child);
        } else if (parent instanceof TheChoiceDagNode && child instanceof TheChoiceDagNode) {
            this.addChoiceDependency((TheChoiceDagNode) parent, choice, (TheChoiceDagNode) child);
        } else if (parent instanceof TheChoiceDagNode && child instanceof TheEndDagNode) {
            this.addChoiceDependency((TheChoiceDagNode) parent, choice, (TheEndDagNode) child);
        } else {
            throw unSupportException(parent, child);
        }
    }

    @Override
    public <T> void addChoiceDependencyGeneric(IDagNode<NodeContext, Result> parent, T choice, ILogicSubDag<NodeContext, Result> child) {
        this.addAllNodes(child);
        for (IDagNode<NodeContext, Result> theStartsNode : child.theStartsNodes()) {
            this.addChoiceDependencyGeneric(parent, choice, theStartsNode);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addEndDependency(IDagNode<NodeContext, Result> end) {
        if (end instanceof AbstractDagNode) {
            addEndDependencyToAllNormalNode((AbstractDagNode)end);
        } else {
            throw DagException.of(String.format("Unsupported end dependency, end: %s", end.getClass().getCanonicalName()));
        }
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    public void addEndDependency(ILogicSubDag<NodeContext, Result> end) {
        // The leaves are taken before the sub-dag is registered, so its own childless nodes are
        // not counted and are not linked to its start nodes.
        List<NormalDagNode<NodeContext, Result>> normalEndNodes = currentNormalEndNodes();
        addAllNodes(end);
        for (IDagNode<NodeContext, Result> theStartsNode : end.theStartsNodes()) {
            for (NormalDagNode<NodeContext, Result> normalEndNode : normalEndNodes) {
                addDependencyGeneric(normalEndNode, theStartsNode);
            }
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final void addAllNodes(Iterable<? extends IDagNode<NodeContext, Result>> nodes) {
        for (IDagNode<NodeContext, Result> node : nodes) {
            if (node instanceof AbstractDagNode) {
                this.getOrAdd((AbstractDagNode)node);
            } else {
                throw DagException.of(String.format("Unsupported node type: %s", node.getClass().getCanonicalName()));
            }
        }
    }

    public void addDependency(NormalDagNode<NodeContext, Result> parent, NormalDagNode<NodeContext, Result> child) {
        // getOrAdd either registers the argument or throws on a different instance with the same
        // id, so the reassigned variable still refers to the same object.
        parent = (NormalDagNode<NodeContext, Result>) this.getOrAdd(parent);
        child = (NormalDagNode<NodeContext, Result>) this.getOrAdd(child);
        parent.getOutDegree().add(child);
        child.getInDegree().add(parent);
    }

    public <T> void addDependency(NormalDagNode<NodeContext, Result> parent, TheChoiceDagNode<NodeContext, Result, T> child) {
        parent = (NormalDagNode<NodeContext, Result>) this.getOrAdd(parent);
        child = (TheChoiceDagNode<NodeContext, Result, T>) this.getOrAdd(child);
        parent.getOutDegree().add(child);
        child.getInDegree().add(parent);
    }

    public <T> void addDependency(NormalDagNode<NodeContext, Result> parent, TheEndDagNode<NodeContext, Result> child) {
        parent = (NormalDagNode<NodeContext, Result>) this.getOrAdd(parent);
        child = (TheEndDagNode<NodeContext, Result>) this.getOrAdd(child);
        parent.getOutDegree().add(child);
        child.getInDegree().add(parent);
    }

    public <T> void addChoiceDependency(TheChoiceDagNode<NodeContext, Result, T> theChoiceDagNode, T choice, NormalDagNode<NodeContext, Result> child) {
        // The child goes into the choice node's per-choice set through addChoiceDependencyInner,
        // not into its plain out-degree.
        theChoiceDagNode = (TheChoiceDagNode<NodeContext, Result, T>)this.getOrAdd(theChoiceDagNode);
        child = (NormalDagNode<NodeContext, Result>)this.getOrAdd(child);
        addChoiceDependencyInner(theChoiceDagNode, choice, child);
    }

    public <T> void addChoiceDependency(TheChoiceDagNode<NodeContext, Result, T> theChoiceDagNode, T choice, TheEndDagNode<NodeContext, Result> child) {
        theChoiceDagNode = (TheChoiceDagNode<NodeContext, Result, T>)this.getOrAdd(theChoiceDagNode);
        child = (TheEndDagNode<NodeContext, Result>)this.getOrAdd(child);
        addChoiceDependencyInner(theChoiceDagNode, choice, child);
    }

    public <T1, T2> void addChoiceDependency(TheChoiceDagNode<NodeContext, Result, T1> theChoiceDagNode, T1 choice, TheChoiceDagNode<NodeContext, Result, T2> child) {
        theChoiceDagNode = (TheChoiceDagNode<NodeContext, Result, T1>)this.getOrAdd(theChoiceDagNode);
        child = (TheChoiceDagNode<NodeContext, Result, T2>)this.getOrAdd(child);
        addChoiceDependencyInner(theChoiceDagNode, choice, child);
    }

    /**
     * Example: with A→B and A→C, where B and C are NormalDagNodes, the end node gets in-degree {B,
     * C}. Choice leaves are not linked, because only NormalDagNodes are collected.
     */
    public void addEndDependencyToAllNormalNode(AbstractDagNode<NodeContext, Result> theEndDagNode) {
        // The leaves are collected before the end node is registered, so an end node that is
        // itself a childless NormalDagNode is not linked to itself.
        List<NormalDagNode<NodeContext, Result>> currentNormalEndNodes = currentNormalEndNodes();
        theEndDagNode = this.getOrAdd(theEndDagNode);
        for (NormalDagNode<NodeContext, Result> currentNormalEndNode : currentNormalEndNodes) {
            currentNormalEndNode.getOutDegree().add(theEndDagNode);
            theEndDagNode.getInDegree().add(currentNormalEndNode);
        }
    }

    /**
     * Scans the registered nodes in insertion order using outDegreeNodes(); it returns an empty
     * list when nothing is registered.
     */
    public List<NormalDagNode<NodeContext, Result>> currentNormalEndNodes() {
        List<NormalDagNode<NodeContext, Result>> endNodes = new ArrayList<>();
        for (AbstractDagNode<NodeContext, Result> abstractDagNode : nodes.values()) {
            if (abstractDagNode instanceof NormalDagNode && abstractDagNode.outDegreeNodes().isEmpty()) {
                endNodes.add((NormalDagNode<NodeContext, Result>)abstractDagNode);
            }
        }
        return endNodes;
    }

    @Override
    public void reset() {
        // Only the registry is cleared; edges already stored on the node objects stay on them.
        this.nodes.clear();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private <T> void addChoiceDependencyInner(TheChoiceDagNode<NodeContext, Result, T> theChoiceDagNode, T choice, AbstractDagNode<NodeContext, Result> child) {
        // A LinkedHashSet is created the first time a choice value is used. Later children under
        // the same value collect in insertion order, and a repeated child is kept once.
        Set<AbstractDagNode<NodeContext, Result>> outDegree = theChoiceDagNode.getChoiceMap().computeIfAbsent(choice, c -> new LinkedHashSet<>(8));
        outDegree.add(child);
        child.getInDegree().add(theChoiceDagNode);
    }

    private AbstractDagNode<NodeContext, Result> getOrAdd(AbstractDagNode<NodeContext, Result> node) {
        // Example: registering the same instance with id "x" twice returns it both times, while a
        // different instance with id "x" throws "Duplicated node id [x]".
        AbstractDagNode<NodeContext, Result> old = this.nodes.get(node.getId());
        if (old == null) {
            this.nodes.put(node.getId(), node);
            old = node;
        } else if (old != node) {
            throw DagException.of(String.format("Duplicated node id [%s]", node.id()));
        }
        return old;
    }

    private void addAllNodes(ILogicSubDag<NodeContext, Result> child) {
        this.addAllNodes(child.allNodes());
    }

    /**
     * The exception is returned rather than thrown, so callers write throw and the compiler sees
     * that the branch ends there.
     */
    private DagException unSupportException(Object parent, Object child) {
        return DagException.of(String.format("Unsupported dependency, parent: %s, child: %s",
                parent.getClass().getCanonicalName(), child.getClass().getCanonicalName()));
    }
}
