package com.brivazo.algo.taichi.admin.service.abtest.entity;

import lombok.Data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A/B group; its name is the root folder of its scenes.
 */
@Data
@Entity
public class AbTestGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    private String creater;
}
