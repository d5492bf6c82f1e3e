/*
 * Spring Data JPA repository for scenes, adding a bulk status update beside the inherited CRUD
 * methods.
 */
package com.brivazo.algo.taichi.admin.service.scene.repository;

import com.brivazo.algo.taichi.admin.service.scene.entity.TaichiScene;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TaichiSceneRepository extends JpaRepository<TaichiScene, Integer> {

    @Transactional
    @Modifying
    @Query("update TaichiScene set status=:status, updated = :updated where id in (:ids)")
    void updateStatus(@Param("status") String status, @Param("updated") int updated, @Param("ids") List<Integer> ids);
}
