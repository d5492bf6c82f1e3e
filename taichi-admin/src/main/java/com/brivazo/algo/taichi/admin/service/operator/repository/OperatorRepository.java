/*
 * Spring Data JPA repository for operators keyed by Integer id, also exposing updateOne from
 * TaichiUpdateRepository, whose body must come from a custom fragment implementation.
 */
package com.brivazo.algo.taichi.admin.service.operator.repository;

import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperator;
import com.brivazo.algo.taichi.admin.service.operator.repository.common.TaichiUpdateRepository;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * 算子 Repository
 */
public interface OperatorRepository extends JpaRepository<TaichiOperator, Integer>, TaichiUpdateRepository<TaichiOperator, Integer> {

    /**
     * Sets one status string and updated value on every listed id in a single JPQL statement
     * inside a transaction.
     */
    @Transactional
    @Modifying
    @Query("update TaichiOperator set status=:status, updated = :updated where id in (:ids)")
    void updateStatus(@Param("status") String status, @Param("updated") int updated, @Param("ids") List<Integer> ids);

}
