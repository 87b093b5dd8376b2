/*
 * Read-only view of one deployed palette definition: identity, versioning, category and the
 * deployment resource it came from.
 */
package com.jalvibex.palette.api.repository;

public interface PaletteDefinition {

    String getId();
    String getName();
    String getKey();
    String getDescription();
    String getScopeType();
    int getVersion();
    String getCategory();

    /**
     * Resource name and deployment id together locate the source file, which
     * PaletteRepositoryService.getResourceAsStream can read.
     */
    String getResourceName();
    String getDeploymentId();
    String getTenantId();
}
