/*
 * Fluent query over palette definitions. Each criterion or ordering method returns the same query
 * type, so calls chain. The result methods inherited from Query finish the chain. Filters cover
 * identity, name, deployment, key, scope type, version, category, resource and tenant.
 */
package com.jalvibex.palette.api.repository;

import java.util.Set;

import org.flowable.common.engine.api.query.Query;

public interface PaletteDefinitionQuery extends Query<PaletteDefinitionQuery, PaletteDefinition> {

    PaletteDefinitionQuery id(String id);
    /**
     * Takes a Set, unlike the List that the deployment query uses for its id filters.
     */
    PaletteDefinitionQuery ids(Set<String> ids);
    PaletteDefinitionQuery name(String name);
    PaletteDefinitionQuery nameLike(String nameLike);
    PaletteDefinitionQuery deploymentId(String deploymentId);
    PaletteDefinitionQuery deploymentIds(Set<String> deploymentIds);
    PaletteDefinitionQuery key(String key);
    PaletteDefinitionQuery keyLike(String keyLike);
    PaletteDefinitionQuery scopeType(String scopeType);
    /**
     * The version filters take a boxed Integer, while PaletteDefinition.getVersion returns a
     * primitive int.
     */
    PaletteDefinitionQuery version(Integer version);
    PaletteDefinitionQuery versionGreaterThan(Integer version);
    PaletteDefinitionQuery versionGreaterThanOrEquals(Integer version);
    PaletteDefinitionQuery versionLowerThan(Integer version);
    PaletteDefinitionQuery versionLowerThanOrEquals(Integer version);
    PaletteDefinitionQuery latestVersion();
    PaletteDefinitionQuery category(String category);
    PaletteDefinitionQuery resourceName(String resourceName);
    PaletteDefinitionQuery resourceNameLike(String resourceNameLike);
    PaletteDefinitionQuery tenantId(String tenantId);
    PaletteDefinitionQuery tenantIdLike(String tenantIdLike);
    /**
     * Use this instead of tenantId to select definitions that have no tenant.
     */
    PaletteDefinitionQuery withoutTenantId();

    /**
     * The ordering methods only choose a sort column; the direction comes from the asc or desc
     * calls inherited from Query.
     */
    PaletteDefinitionQuery orderByKey();
    PaletteDefinitionQuery orderById();
    PaletteDefinitionQuery orderByVersion();
    PaletteDefinitionQuery orderByName();
    PaletteDefinitionQuery orderByDeploymentId();
    PaletteDefinitionQuery orderByTenantId();

}
