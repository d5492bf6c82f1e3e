-- Tree tags read by TreeTagService (SDK): one row per tag, children point at their parent's id.
-- Rows with isDeleted = 1 are left out of every lookup.
CREATE TABLE IF NOT EXISTS `treetag` (
    `id`        BIGINT       NOT NULL,
    `parentId`  BIGINT       NOT NULL DEFAULT 0,
    `name`      VARCHAR(255) NOT NULL,
    `isDeleted` TINYINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`)
);
