/*
 * Finds the system workspace for a given workspace by loading the workspace by id and then looking
 * up the workspace that carries the system key in the same tenant. It returns null when the
 * workspace id is unknown or when the workspace is itself the system workspace. The key defaults
 * to "system" and can be replaced through the setter before lookups.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;

public class SystemWorkspaceProviderImpl implements SystemWorkspaceProvider {

    protected final DesignEngineConfiguration engineConfiguration;
    protected String systemWorkspaceKey = "system";

    public SystemWorkspaceProviderImpl(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    @Override
    public Workspace findSystemWorkspaceForWorkspaceId(String workspaceId) {
        WorkspaceEntityManager workspaceEntityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);
        if (workspace == null) {
            return null;
        }

        String key = getSystemWorkspaceKey();
        // If the current workspace already has the system workspace key, then it is the system workspace itself
        if (workspace.getKey().equals(key)) {
            return null;
        }

        // Unlike the shared lookup there is no per-workspace override, so a workspace always maps
        // to the keyed workspace in its tenant.
        return workspaceEntityManager.findByTenantIdAndWorkspaceKey(workspace.getTenantId(), key);
    }

    public String getSystemWorkspaceKey() {
        return systemWorkspaceKey;
    }

    public void setSystemWorkspaceKey(String systemWorkspaceKey) {
        this.systemWorkspaceKey = systemWorkspaceKey;
    }

}
