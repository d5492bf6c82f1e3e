package com.brivazo.algo.taichi.dag.core;

/**
 * Collects edges and end markers, then builds a graph under a given id.
 */
public interface IBasicDagBuilder<NodeContext, Result> {

    /**
     * <pre>
     *      this                              param
     *       A     B      C            D      E
     *       |     |      | ⇘   ⇙  ⇘   ⇙      |
     *       V     V      V       V          V
     *       A     B      C     E D          E
     * </pre>
     *
     */
    void addDependencyGeneric(IDagNode<NodeContext, Result> pre, IDagNode<NodeContext, Result> to);

    /**
     * The overloads let either side of an edge be a single node or a logic sub-dag.
     */
    void addDependencyGeneric(IDagNode<NodeContext, Result> pre, ILogicSubDag<NodeContext, Result> to);

    void addDependencyGeneric(ILogicSubDag<NodeContext, Result> pre, IDagNode<NodeContext, Result> to);

    void addDependencyGeneric(ILogicSubDag<NodeContext, Result> pre, ILogicSubDag<NodeContext, Result> to);

    /**
     * <pre>
     *      this                   param
     *       A     B      C         D
     *       |     |      | ----> (⇘) C
     *       V     V      V
     *       A     B      C
     * </pre>
     */
    <T> void addChoiceDependencyGeneric(IDagNode<NodeContext, Result> pre, T condition,
        IDagNode<NodeContext, Result> dag);

    <T> void addChoiceDependencyGeneric(IDagNode<NodeContext, Result> pre, T condition,
        ILogicSubDag<NodeContext, Result> subDag);

    /**
     * <pre>
     *      this                              param
     *       A     B      C            D      E
     *       |     |      ↘   ↙  ↘   ↙       |
     *       V     V        V      V        V
     *       A     B        END    END      END
     *                   e.g. only endNode allow
     *                      addEndDependency(endNode)
     * </pre>
     */
    void addEndDependency(IDagNode<NodeContext, Result> endNode);

    /**
     * Marks a whole sub-dag as an end, in the same way as a single end node.
     */
    void addEndDependency(ILogicSubDag<NodeContext, Result> endSubDag);

    void addAllNodes(Iterable<? extends IDagNode<NodeContext, Result>> nodes);

    /**
     * The id given here becomes the id() of the built graph.
     */
    IBasicDag<NodeContext, Result> build(String dagId);

    void reset();
}
