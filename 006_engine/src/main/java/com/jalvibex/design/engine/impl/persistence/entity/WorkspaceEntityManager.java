/*
 * Declares the workspace persistence operations beyond the generic entity manager: query creation,
 * listing and counting by query, finding a tenant's workspaces, finding one or several by tenant
 * and workspace key, and deleting all of a tenant's workspaces.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface WorkspaceEntityManager extends EntityManager<WorkspaceEntity> {

    WorkspaceQuery createWorkspaceQuery();

    List<WorkspaceEntity> findWorkspacesByTenantId(String tenantId);

    List<Workspace> findWorkspacesByQueryCriteria(WorkspaceQuery query);

    long findWorkspaceCountByQueryCriteria(WorkspaceQuery query);

    WorkspaceEntity findByTenantIdAndWorkspaceKey(String tenantId, String workspaceKey);

    List<WorkspaceEntity> findByTenantIdAndWorkspaceKeys(String tenantId, List<String> workspaceKeys);

    void deleteByTenantId(String tenantId);

}
