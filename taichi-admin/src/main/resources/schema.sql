-- Tables of the Taichi admin (MariaDB/MySQL). Names are kept as the entities and the native SQL
-- write them. Load into database taichi:
--   mariadb -uroot -e 'CREATE DATABASE IF NOT EXISTS taichi' && mariadb -uroot taichi < schema.sql

CREATE TABLE IF NOT EXISTS TaichiOperator (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128),
    mainClassName VARCHAR(255),
    `commit` VARCHAR(128),
    status VARCHAR(32),
    updated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS TaichiOperatorConfig (
    id INT NOT NULL AUTO_INCREMENT,
    operatorName VARCHAR(128),
    configKey VARCHAR(128),
    config TEXT,
    status VARCHAR(32),
    updated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_operatorName (operatorName)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS TaichiScene (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128),
    description VARCHAR(1024),
    creater VARCHAR(128),
    segmentationType INT NOT NULL DEFAULT 0,
    segmentationConfig TEXT,
    status VARCHAR(32),
    updated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS TaichiSolution (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128),
    config TEXT,
    status VARCHAR(32),
    updated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS AbTestGroup (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128),
    description VARCHAR(1024),
    creater VARCHAR(128),
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS AbTestScene (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128),
    groupName VARCHAR(128),
    description VARCHAR(1024),
    config TEXT,
    regionSegmentationConfig TEXT,
    creater VARCHAR(128),
    status VARCHAR(32),
    updated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS AbTestRegion (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128),
    sceneName VARCHAR(128),
    groupName VARCHAR(128),
    regionRule VARCHAR(255),
    description VARCHAR(1024),
    segmentationType INT,
    segmentationConfig TEXT,
    isDefault INT NOT NULL DEFAULT 0,
    creater VARCHAR(128),
    status VARCHAR(32),
    updated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS AbTestExperiment (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(128),
    regionName VARCHAR(128),
    sceneName VARCHAR(128),
    groupName VARCHAR(128),
    description VARCHAR(1024),
    config TEXT,
    segmentationRule VARCHAR(255),
    isDefault INT NOT NULL DEFAULT 0,
    creater VARCHAR(128),
    status VARCHAR(32),
    updated INT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_groupName_sceneName (groupName, sceneName)
) DEFAULT CHARSET = utf8mb4;
