package com.brivazo.algo.taichi.dag.core.dot;

import java.util.HashMap;
import java.util.Map;

public class DotAttr extends HashMap<String, String> {

    public void setStartNode() {
        this.put("_nodeType", "start");
    }

    public void setNormalNode() {
        this.put("_nodeType", "normal");
    }

    public void setChoiceNode() {
        this.put("_nodeType", "choice");
        this.put("shape", "diamond");
    }

    public void setLeafNode() {
        this.put("_nodeType", "leaf");
    }

    public void setChoiceEdge(String choice) {
        this.put("_edgeType", "choice");
        this.put("label", choice);
        this.put("style", "dotted");
    }

    public void setSubDagIdIfExists(String subDagId) {
        if (subDagId != null) {
            this.put("_subDagId", subDagId);
        }
    }

    public String toDotString() {
        // Example: after setChoiceNode the output is [ shape="diamond" ]. A map holding only
        // underscore keys gives [ ], and an empty map gives an empty string. Entry order follows
        // HashMap iteration.
        if (this.isEmpty()) {
            return "";
        }
        StringBuilder str = new StringBuilder("[ ");
        for (Map.Entry<String, String> entry : this.entrySet()) {
            if (entry.getKey().startsWith("_")) {
                continue;
            }
            str.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\" ");
        }
        str.append("]");
        return str.toString();
    }

}
