/*
 * Resolves the shared workspace for a given workspace, reading workspaces through the workspace
 * entity manager taken from the engine configuration on each call. An explicit shared workspace id
 * stored on the workspace takes precedence. Otherwise a configured shared key is looked up within
 * the same tenant. The key stays null until setSharedWorkspaceKey is called, so by default only
 * explicit ids resolve.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;

import org.apache.commons.lang3.StringUtils;

public class SharedWorkspaceProviderImpl implements SharedWorkspaceProvider {

    protected final DesignEngineConfiguration engineConfiguration;
    protected String sharedWorkspaceKey;

    public SharedWorkspaceProviderImpl(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    @Override
    public Workspace findSharedWorkspaceForWorkspaceId(String workspaceId) {
        WorkspaceEntityManager workspaceEntityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);
        if (workspace == null) {
            return null;
        }

        String sharedWorkspaceId = workspace.getSharedWorkspaceId();
        if (sharedWorkspaceId != null) {
            // The explicit id wins over the configured key, and the result is null if no workspace
            // has that id.
            return workspaceEntityManager.findById(sharedWorkspaceId);
        }

        String key = getSharedWorkspaceKey();
        // With no key configured (null or empty) there is nothing to fall back to.
        if (StringUtils.isEmpty(key)) {
            return null;
        }

        // If the current workspace already has the shared workspace key, then it is the shared workspace itself
        if (workspace.getKey().equals(key)) {
            return null;
        }

        // The lookup is scoped to the workspace's own tenant, so only a workspace in that tenant
        // carrying the key can be returned.
        return workspaceEntityManager.findByTenantIdAndWorkspaceKey(workspace.getTenantId(), key);
    }

    public String getSharedWorkspaceKey() {
        return sharedWorkspaceKey;
    }

    public void setSharedWorkspaceKey(String sharedWorkspaceKey) {
        this.sharedWorkspaceKey = sharedWorkspaceKey;
    }
}
