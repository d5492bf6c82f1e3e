/*
 * Converts a collection of DAG nodes into Graphviz DOT text. The of method walks each node's
 * outgoing edges, creating drawn nodes on first sight and collecting edges; choice nodes
 * contribute one dotted, labelled edge per branch key and child. toGraphString then writes the
 * top-level nodes, one coloured cluster per sub-DAG id, and finally every edge at top level.
 * toVisualizationUrl wraps that text as a URL-encoded query parameter.
 */
package com.brivazo.algo.taichi.dag.core.dot;

import com.brivazo.algo.taichi.dag.core.IDagNode;
import com.brivazo.algo.taichi.dag.core.domain.AbstractDagNode;
import com.brivazo.algo.taichi.dag.core.domain.TheChoiceDagNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class DotGraph {
    private static final Logger log = LoggerFactory.getLogger(DotGraph.class);
    /**
     * Background palette for clusters, cycled through by nextColor.
     */
    private static final String[] colors = new String[] { "LightCyan", "OldLace", "AliceBlue", "Snow", "LavenderBlush",
            "LemonChiffon", "MintCream", "Cornsilk", "Azure", "Ivory", "GhostWhite", "Lavender", "Linen",
            "FloralWhite", "Honeydew", "WhiteSmoke", "Seashell" };

    private final String id;
    private final Map<String, DotNode> nodes = new LinkedHashMap<>();
    private final Set<DotEdge> edges = new LinkedHashSet<>();
    /**
     * Starts at a random offset into colors, so cluster colours can differ between graphs built
     * from the same DAG.
     */
    private int colorIdx = 0;

    DotGraph(String id) {
        this.id = id;
        colorIdx = new Random().nextInt(colors.length);
    }

    public static DotGraph of(String id, Iterable<AbstractDagNode<?, ?>> nodes) {
        DotGraph dotGraph = new DotGraph(id);
        for (IDagNode<?, ?> fromDagNode : nodes) {
            if (fromDagNode instanceof TheChoiceDagNode) {
                // Branches are read from the choice map rather than outDegreeNodes, so the drawing
                // shows every branch whether or not a choice has been made.
                Map<?, Set<AbstractDagNode<?, ?>>> choiceMap = ((TheChoiceDagNode) fromDagNode).getChoiceMap();
                for (Map.Entry<?, Set<AbstractDagNode<?, ?>>> entry : choiceMap.entrySet()) {
                    for (AbstractDagNode<?, ?> toDagNode : entry.getValue()) {
                        DotAttr dotAttr = new DotAttr();
                        dotAttr.setChoiceEdge(entry.getKey().toString());
                        dotGraph.addEdge(fromDagNode, toDagNode, dotAttr);
                    }
                }
            } else {
                for (IDagNode<?, ?> toDagNode : fromDagNode.outDegreeNodes()) {
                    // Non-choice edges get no attributes; the null never reaches putAll because
                    // addEdge copies attributes only when the source is a choice node.
                    dotGraph.addEdge(fromDagNode, toDagNode, null);
                }
            }
        }
        return dotGraph;
    }

    public DotNode getOrCreateDotNode(IDagNode<?, ?> dagNode) {
        // Looks up by the DAG node's id. On a miss it builds the drawn node with DotNode.of and
        // stores it under that node's name.
        DotNode node = nodes.get(dagNode.id());
        if (node == null) {
            node = DotNode.of(dagNode);
            nodes.put(node.getName(), node);
        }
        return node;
    }

    public void addEdge(IDagNode<?, ?> fromDagNode, IDagNode<?, ?> toDagNode, DotAttr dotAttr) {
        DotNode fromNode = this.getOrCreateDotNode(fromDagNode);
        DotNode toNode = this.getOrCreateDotNode(toDagNode);
        DotEdge dotEdge = new DotEdge(fromNode, toNode);
        if (fromDagNode.isChoiceNode()) {
            dotEdge.getAttr().putAll(dotAttr);
        }
        // The set merges edges that are equal under Lombok's equals, meaning the same ends and the
        // same attributes. A child listed under two choice keys still gets two edges because their
        // labels differ.
        edges.add(dotEdge);
    }

    public String toGraphString() {
        StringBuilder graphviz = new StringBuilder();
        startDigraph(graphviz, id);
        setAttr(graphviz, "label", id);
        setAttr(graphviz, "labelloc", "t");
        setNodeAttr(graphviz, "style", "filled", "shape", "box", "fillcolor", "lightyellow");

        // Nodes without a sub-DAG id go directly into the digraph; the rest are grouped per id
        // into cluster subgraphs. groupingBy yields a HashMap, so cluster order is not insertion
        // order.
        List<DotNode> rootNodes = this.nodes.values().stream().filter(x -> x.getSubDagId() == null)
                .collect(Collectors.toList());
        Map<String, List<DotNode>> subDagNodes = this.nodes.values().stream().filter(x -> x.getSubDagId() != null)
                .collect(Collectors.groupingBy(DotNode::getSubDagId));
        appendDotNodes(graphviz, rootNodes);
        subDagNodes.forEach((subDagId, dotNodes) -> {
            startSubGraph(graphviz, subDagId);
            setAttr(graphviz, "label", subDagId);
            // Each cluster takes the next palette colour. For example, with a start offset of 16,
            // the first cluster gets Seashell and the second wraps around to LightCyan.
            setAttr(graphviz, "bgcolor", this.nextColor());
            appendDotNodes(graphviz, dotNodes);
            endGraph(graphviz);
        });

        // Edges are written after all clusters and outside them, so a single edge can join nodes
        // in different clusters.
        appendDotEdges(graphviz, this.edges);
        endGraph(graphviz);
        return graphviz.toString();
    }

    public String toVisualizationUrl() {
        try {
            // UTF-8 is always supported, so the catch exists only to satisfy the checked exception
            // of this URLEncoder overload.
            return "http://magjac.com/graphviz-visual-editor?dot="
                    + URLEncoder.encode(this.toGraphString(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ignore) {
            return "";
        }
    }

    private String nextColor() {
        // colorIdx keeps growing; the modulo maps it back into the palette's range.
        return colors[colorIdx++ % colors.length];
    }

    private static void newLine(StringBuilder graphviz) {
        graphviz.append('\n');
    }

    private static void startDigraph(StringBuilder graphviz, String graphName) {
        graphviz.append("digraph ").append(graphName).append(" {");
        newLine(graphviz);
    }

    private static void endGraph(StringBuilder graphviz) {
        graphviz.append("}");
        newLine(graphviz);
    }

    private static void startSubGraph(StringBuilder graphviz, String subGraphName) {
        // The cluster_ prefix is what makes Graphviz draw the subgraph as a box with its own label
        // and background.
        graphviz.append("subgraph cluster_").append(subGraphName).append(" {");
        newLine(graphviz);
    }

    /**
     * Arguments alternate between key and value: even indexes open key=" and odd ones close the
     * value, so ("style", "filled") writes node [ style="filled" ].
     */
    private static void setNodeAttr(StringBuilder graphviz, String... attr) {
        graphviz.append("node [ ");
        for (int i = 0; i < attr.length; i++) {
            if (i % 2 == 0) {
                graphviz.append(attr[i]).append("=\"");
            } else {
                graphviz.append(attr[i]).append("\" ");
            }
        }
        graphviz.append("]");
        newLine(graphviz);
    }

    /**
     * Produces the same output as the varargs overload, but reads the pairs from a map in its
     * iteration order.
     */
    private static void setNodeAttr(StringBuilder graphviz, Map<String, String> attr) {
        graphviz.append("node [ ");
        attr.forEach((k, v) -> graphviz.append(k).append("=\"").append(v).append("\" "));
        graphviz.append("]");
        newLine(graphviz);
    }

    private static void setAttr(StringBuilder graphviz, String key, String value) {
        graphviz.append(key).append("=\"").append(value).append("\"");
        newLine(graphviz);
    }

    private static void appendDotNodes(StringBuilder graphviz, Iterable<DotNode> nodes) {
        for (DotNode dotNode : nodes) {
            // Node names are quoted so that ids containing spaces or punctuation still form valid
            // DOT identifiers.
            graphviz.append('"').append(dotNode.getName()).append('"').append(' ')
                    .append(dotNode.getAttr().toDotString());
            newLine(graphviz);
        }
    }

    private static void appendDotEdges(StringBuilder graphviz, Iterable<DotEdge> edges) {
        for (DotEdge edge : edges) {
            graphviz.append('"').append(edge.getFormNode().getName()).append('"').append(" -> ").append('"')
                    .append(edge.getToNode().getName()).append('"').append(" ")
                    .append(edge.getAttr().toDotString());
            newLine(graphviz);
        }
    }

}
