package com.brivazo.algo.taichi.server.helper;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of a solution's "task" array, e.g.
 * {"id":"rank","type":"normal","paramsRef":"v2","parent":"recall","hitValue":"a","config":{}}.
 */
@Getter
@Setter
@ToString
public class DagNodeConfig {
    // operator name, also the node id
    private String id;
    // operatorConfig key of the instance
    private String paramsRef;
    // "normal" or "choice"
    private String type;
    private String parent;
    // branch value of a choice parent
    private String hitValue;
    // choiceFunctionName / choiceFunctionParams of a choice node
    private Map<String, String> config;
}
