/*
 * Supplies the workspace lookups, tenant-scoped queries, visibility changes and creation used by
 * the REST controller. The three default createWorkspaceQuery overloads all delegate to the
 * two-argument abstract one, defaulting the tenant to null and
 * includeDefaultTenantSharedWorkspaces to true.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;

public interface WorkspaceResourceService {

    Workspace getWorkspaceByKey(String workspaceKey);

    default WorkspaceQuery createWorkspaceQuery() {
        return createWorkspaceQuery(null, true);
    }

    default WorkspaceQuery createWorkspaceQuery(boolean includeDefaultTenantSharedWorkspaces) {
        return createWorkspaceQuery(null, includeDefaultTenantSharedWorkspaces);
    }

    default WorkspaceQuery createWorkspaceQuery(String tenantId) {
        return createWorkspaceQuery(tenantId, true);
    }

    /**
     * The single method that every query overload reaches, so implementations decide how a null
     * tenantId is scoped.
     */
    WorkspaceQuery createWorkspaceQuery(String tenantId, boolean includeDefaultTenantSharedWorkspaces);

    void updateWorkspaceVisibility(Workspace workspace, String visibility);

    Workspace createWorkspace(WorkspaceCreateRequest request, String tenantId);

}
