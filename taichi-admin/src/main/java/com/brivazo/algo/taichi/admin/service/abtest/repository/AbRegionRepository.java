/*
 * JPA repository for AbTestRegion rows keyed by Integer, with one added bulk status update.
 */
package com.brivazo.algo.taichi.admin.service.abtest.repository;

import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestRegion;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AbRegionRepository extends JpaRepository<AbTestRegion, Integer> {

    /**
     * JPQL rather than native SQL, so the names refer to the entity and its fields; updated holds
     * epoch seconds.
     */
    @Transactional
    @Modifying
    @Query("update AbTestRegion set status=:status, updated = :updated where id in (:ids)")
    void updateStatus(@Param("status")String status, @Param("updated")int updated, @Param("ids")List<Integer> ids);

}
