/*
 * Finds the model template workspace for a workspace. It takes the workspace's tenant, looks for
 * the configured template key in that tenant, and may then try the default tenant. It returns null
 * when no key is configured, the workspace id is unknown, or no lookup matches. Lookups go through
 * the workspace entity manager from the engine configuration.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SharedModelTemplatesWorkspaceProviderImpl implements SharedModelTemplatesWorkspaceProvider {

    protected final DesignEngineConfiguration engineConfiguration;

    /**
     * Set through the setter after construction; while it is null or empty, every lookup returns
     * null without touching the entity manager.
     */
    protected String modelTemplatesWorkspaceKey;

    public SharedModelTemplatesWorkspaceProviderImpl(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    @Override
    public Workspace findSharedWorkspaceForWorkspaceId(String workspaceId) {
        if (StringUtils.isEmpty(modelTemplatesWorkspaceKey)) {
            // No default template workspace configured
            return null;
        }

        WorkspaceEntityManager workspaceEntityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();

        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);
        if (workspace == null) {
            return null;
        }

        // The tenant's own template workspace wins over any default-tenant one.
        Workspace templateWorkspace = workspaceEntityManager.findByTenantIdAndWorkspaceKey(workspace.getTenantId(), getModelTemplatesWorkspaceKey());
        if (templateWorkspace != null) {
            return templateWorkspace;
        }

        // Example: a workspace in tenant "acme" has no template workspace, and the provider
        // returns "shared", so the key is looked up in "shared". If the provider returns "acme",
        // the identical lookup is skipped and null is returned.
        if (engineConfiguration.isFallbackToDefaultTenant()) {
            // The provider is given the tenant id, the scope type "workspace" and the workspace
            // key.
            String defaultTenantValue = engineConfiguration.getDefaultTenantProvider().getDefaultTenant(workspace.getTenantId(), "workspace", workspace.getKey());
            if (!Objects.equals(workspace.getTenantId(), defaultTenantValue)) {
                return workspaceEntityManager.findByTenantIdAndWorkspaceKey(defaultTenantValue, getModelTemplatesWorkspaceKey());
            }
        }

        return null;
    }

    public String getModelTemplatesWorkspaceKey() {
        return modelTemplatesWorkspaceKey;
    }

    public void setModelTemplatesWorkspaceKey(String modelTemplatesWorkspaceKey) {
        this.modelTemplatesWorkspaceKey = modelTemplatesWorkspaceKey;
    }

}
