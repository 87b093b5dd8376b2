/*
 * Declares storage operations for WorkspaceEntity on top of Flowable's DataManager. Workspaces are
 * looked up by tenant id plus one key, by tenant id plus a list of keys, or by tenant id alone.
 * The WorkspaceQuery from createWorkspaceQuery feeds both list and count, and deleteByTenantId
 * clears a tenant's workspaces.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface WorkspaceDataManager extends DataManager<WorkspaceEntity>{

    WorkspaceEntity findByTenantIdAndWorkspaceKey(String tenantId, String key);

    List<WorkspaceEntity> findByTenantIdAndWorkspaceKeys(String tenantId, List<String> keys);

    WorkspaceQuery createWorkspaceQuery();
    
    List<WorkspaceEntity> findWorkspacesByTenantId(String tenantId);
    
    List<Workspace> findWorkspacesByQueryCriteria(WorkspaceQuery workspaceQuery);

    long findWorkspaceCountByQueryCriteria(WorkspaceQuery workspaceQuery);

    void deleteByTenantId(String tenantId);

    /**
     * Takes only a workspace key, with no tenant id, unlike the key lookups above.
     */
    void removeWorkspaceAsSharedWorkspace(String sharedWorkspaceKey);
}
