/*
 * Immutable pairing of a built DAG with the DSL text and config text it was made from. Instances
 * come only from of, and the generated equality and toString cover all three fields.
 */
package com.brivazo.algo.taichi.server.domain;

import com.brivazo.algo.taichi.dag.core.IDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Dag及其对应的dsl和config
 */
@EqualsAndHashCode
@ToString
public class TaichiDag {
    //对应的dag dsl
    private final String dagDsl;
    //对应的dag config
    private final String dagConfig;
    //具体的Dag
    private final IDag<TaichiContext, TaichiResult> dag;

    /**
     * No argument is checked, so null values are stored as given.
     */
    public static TaichiDag of(String dagDsl, String dagConfig, IDag<TaichiContext, TaichiResult> dag) {
        return new TaichiDag(dagDsl, dagConfig, dag);
    }

    public String getDagDsl() {
        return dagDsl;
    }

    public String getDagConfig() {
        return dagConfig;
    }

    public IDag<TaichiContext, TaichiResult> getDag() {
        return dag;
    }

    private TaichiDag(String dagDsl, String dagConfig, IDag<TaichiContext, TaichiResult> dag) {
        this.dagDsl = dagDsl;
        this.dagConfig = dagConfig;
        this.dag = dag;
    }
}
