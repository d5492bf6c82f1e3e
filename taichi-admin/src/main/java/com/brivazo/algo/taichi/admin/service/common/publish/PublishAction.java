/*
 * Defines the lifecycle steps every publishable business type implements, plus two role sets.
 */
package com.brivazo.algo.taichi.admin.service.common.publish;

import java.util.HashSet;
import java.util.Set;

public interface PublishAction {
    void before(PublishContext context);

    void pre(PublishContext context);

    void evaluate(PublishContext context);

    void online(PublishContext context);

    void cancel(PublishContext context);

    void after(PublishContext context);

    /**
     * Interface fields are implicitly public static final, but the sets themselves remain mutable.
     */
    Set<String> roles_pre = new HashSet<String>(){{
        add("pre-server");
    }};

    Set<String> roles_online = new HashSet<String>(){{
        add("server");
    }};
}
