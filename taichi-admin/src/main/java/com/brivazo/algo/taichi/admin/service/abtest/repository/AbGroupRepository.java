/*
 * Plain JPA repository for AbTestGroup rows keyed by Long; it offers only the inherited CRUD
 * operations.
 */
package com.brivazo.algo.taichi.admin.service.abtest.repository;

import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestGroup;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AbGroupRepository extends JpaRepository<AbTestGroup, Long> {
}
