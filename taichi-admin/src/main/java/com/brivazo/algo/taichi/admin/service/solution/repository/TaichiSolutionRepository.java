/*
 * Spring Data JPA repository for TaichiSolution rows keyed by Integer id, which adds one bulk
 * status update to the inherited CRUD methods.
 */
package com.brivazo.algo.taichi.admin.service.solution.repository;

import com.brivazo.algo.taichi.admin.service.solution.entity.TaichiSolution;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TaichiSolutionRepository extends JpaRepository<TaichiSolution,Integer> {
    @Transactional
    @Modifying
    @Query("update TaichiSolution set status=:status, updated = :updated where id in (:ids)")
    void updateStatus(@Param("status") String status,
                      @Param("updated") int updated,
                      @Param("ids") List<Integer> ids);
}
