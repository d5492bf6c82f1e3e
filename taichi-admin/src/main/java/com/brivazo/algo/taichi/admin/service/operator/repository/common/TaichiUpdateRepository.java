/*
 * Generic repository fragment declaring a single-entity update that returns the resulting entity.
 */
package com.brivazo.algo.taichi.admin.service.operator.repository.common;

public interface TaichiUpdateRepository <Entity, ID>{
    public Entity updateOne(Entity entity);
}
