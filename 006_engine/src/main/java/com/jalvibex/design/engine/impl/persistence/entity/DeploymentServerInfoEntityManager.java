/*
 * Declares the storage operations for deployment server entries beyond the generic EntityManager
 * insert, update, find and delete. It adds lookup by owning scope, query-object search and count,
 * and bulk removal by tenant or by scope.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

/**
 * Deployment servers of scopes.
 */
public interface DeploymentServerInfoEntityManager extends EntityManager<DeploymentServerInfoEntity> {

    /**
     * The first argument is the scope id, paired with scopeType in the same way as in
     * deleteByScopeIdAndScopeType.
     */
    List<DeploymentServerInfo> findByScopeIdAndScopeType(String scopeIdentifier, String scopeType);

    DeploymentServerInfoQuery createDeploymentServerInfoQuery();

    List<DeploymentServerInfo> findDeploymentServerInfoByQueryCriteria(DeploymentServerInfoQuery query);

    long findDeploymentServerInfoCountByQueryCriteria(DeploymentServerInfoQuery query);

    void deleteByTenantId(String tenantId);

    void deleteByScopeIdAndScopeType(String scopeId, String scopeType);
}
