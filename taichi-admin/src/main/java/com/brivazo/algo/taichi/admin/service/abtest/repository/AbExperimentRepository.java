/*
 * JPA repository for AbTestExperiment rows keyed by Long. It adds a bulk status update, an
 * in-place edit of an experiment's content, and a lookup by group and scene name.
 */
package com.brivazo.algo.taichi.admin.service.abtest.repository;

import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestExperiment;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AbExperimentRepository extends JpaRepository<AbTestExperiment, Long> {

    /**
     * Native SQL, so the table and column names are literal database names. The updated value is a
     * Unix time in seconds.
     */
    @Transactional
    @Modifying
    @Query(value = "update AbTestExperiment set status=:status, updated = :updated where id in (:ids)", nativeQuery = true)
    void updateStatus(@Param("status")String status, @Param("updated")int updated, @Param("ids")List<Long> ids);

    /**
     * Overwrites the rule, config and description of one experiment and puts its status back to
     * 'edit', so any content change returns the experiment to the edit state.
     */
    @Transactional
    @Modifying
    @Query(value = "update AbTestExperiment set status = 'edit', segmentationRule = :segmentationRule, config = :config, description = :desc, status='edit', updated = :updated where id = :id ", nativeQuery = true)
    void updateExperiment(@Param("segmentationRule")String segmentationRule,
                          @Param("config")String config,
                          @Param("desc")String desc,
                          @Param("updated")int updated,
                          @Param("id")long id);

    /**
     * Spring Data derives this query from the method name and matches both names exactly.
     */
    public List<AbTestExperiment> findByGroupNameAndSceneName(String groupName,String sceneName);
}
