package com.brivazo.algo.taichi.admin.service.operator.repository.common;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

/**
 * Spring Data picks this up by name as the implementation of TaichiUpdateRepository for the
 * repositories that extend it.
 */
public class TaichiUpdateRepositoryImpl<Entity, ID> implements TaichiUpdateRepository<Entity, ID> {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Copies the entity's state onto the stored row with its id and returns the managed entity.
     */
    @Override
    @Transactional
    public Entity updateOne(Entity entity) {
        return entityManager.merge(entity);
    }
}
