/*
 * Fluent query over palette deployments, filtering by id, name, category, key, tenant and parent
 * deployment. It can order the results by id, name, time or tenant.
 */
package com.jalvibex.palette.api.repository;

import java.util.List;

import org.flowable.common.engine.api.query.Query;

public interface PaletteDeploymentQuery extends Query<PaletteDeploymentQuery, PaletteDeployment> {

    PaletteDeploymentQuery deploymentId(String deploymentId);
    /**
     * The id list filters here take a List, whereas PaletteDefinitionQuery takes Sets.
     */
    PaletteDeploymentQuery deploymentIds(List<String> deploymentIds);
    PaletteDeploymentQuery deploymentName(String deploymentName);
    PaletteDeploymentQuery deploymentNameLike(String deploymentNameLike);
    PaletteDeploymentQuery deploymentCategory(String category);
    /**
     * Excludes deployments in the given category instead of matching it.
     */
    PaletteDeploymentQuery deploymentCategoryNotEquals(String category);
    PaletteDeploymentQuery deploymentKey(String key);
    PaletteDeploymentQuery deploymentTenantId(String tenantId);
    PaletteDeploymentQuery deploymentTenantIdLike(String tenantIdLike);
    PaletteDeploymentQuery deploymentWithoutTenantId();

    /**
     * Parent filters match the value set by PaletteDeploymentBuilder.parentDeploymentId.
     */
    PaletteDeploymentQuery parentDeploymentId(String parentDeploymentId);
    PaletteDeploymentQuery parentDeploymentIdLike(String parentDeploymentIdLike);
    PaletteDeploymentQuery parentDeploymentIds(List<String> parentDeploymentIds);

    /**
     * Restricts the results to the latest deployment.
     */
    PaletteDeploymentQuery latest();

    PaletteDeploymentQuery orderByDeploymentId();
    PaletteDeploymentQuery orderByDeploymentName();
    PaletteDeploymentQuery orderByDeploymentTime();
    PaletteDeploymentQuery orderByTenantId();

}
