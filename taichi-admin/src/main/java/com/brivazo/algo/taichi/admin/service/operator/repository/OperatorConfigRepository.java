/*
 * Spring Data JPA repository for operator config rows keyed by Integer id, with a bulk status
 * update and derived finders by operator name, optionally narrowed by config key.
 */
package com.brivazo.algo.taichi.admin.service.operator.repository;

import com.brivazo.algo.taichi.admin.service.operator.entity.TaichiOperatorConfig;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OperatorConfigRepository extends JpaRepository<TaichiOperatorConfig, Integer>{

    /**
     * A bulk JPQL update skips loaded entities, so any already held keep their old status; updated
     * is an int the caller supplies.
     */
    @Transactional
    @Modifying
    @Query("update TaichiOperatorConfig set status=:status, updated = :updated where id in (:ids)")
    void updateStatus(@Param("status") String status, @Param("updated") int updated, @Param("ids") List<Integer> ids);

    List<TaichiOperatorConfig> findByOperatorNameAndConfigKey(String operatorName, String configKey);

    List<TaichiOperatorConfig> findByOperatorName(String operatorName);

}
