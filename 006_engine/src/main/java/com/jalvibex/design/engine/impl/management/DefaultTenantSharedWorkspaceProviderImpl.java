/*
 * Looks up shared workspaces in the default tenant. A list of keys, set through the setter, limits
 * which workspaces count as shared. Each lookup resolves the default tenant value and asks the
 * workspace entity manager for workspaces with matching keys. Until keys are set, both finders
 * return null.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;

import java.util.List;

public class DefaultTenantSharedWorkspaceProviderImpl implements DefaultTenantSharedWorkspaceProvider {

    protected final DesignEngineConfiguration engineConfiguration;
    /**
     * Null until setSharedWorkspaceKeys is called; the list is kept as given, not copied.
     */
    protected List<String> sharedWorkspaceKeys;

    public DefaultTenantSharedWorkspaceProviderImpl(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    @Override
    public List<WorkspaceEntity> findDefaultTenantSharedWorkspaces() {
        // An empty key list behaves like an unset one: the method returns null rather than an
        // empty list and does no lookup.
        if (sharedWorkspaceKeys != null && !sharedWorkspaceKeys.isEmpty()) {
            // The default tenant is resolved on each call, with scope "workspace" and null for the
            // other two arguments.
            String defaultTenantValue = engineConfiguration.getDefaultTenantProvider().getDefaultTenant(null, "workspace", null);
            WorkspaceEntityManager entityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();
            return entityManager.findByTenantIdAndWorkspaceKeys(defaultTenantValue, sharedWorkspaceKeys);
        }
        return null;
    }

    @Override
    public WorkspaceEntity findDefaultTenantSharedWorkspace(String key) {
        // A key outside the configured list yields null without any lookup; for example, keys
        // ["a"] and key "b" return null.
        if (sharedWorkspaceKeys == null || !sharedWorkspaceKeys.contains(key)) {
            return null;
        }
        String defaultTenantValue = engineConfiguration.getDefaultTenantProvider().getDefaultTenant(null, "workspace", null);
        WorkspaceEntityManager entityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();
        return entityManager.findByTenantIdAndWorkspaceKey(defaultTenantValue, key);
    }

    @Override
    public List<String> getSharedWorkspaceKeys() {
        return sharedWorkspaceKeys;
    }

    @Override
    public void setSharedWorkspaceKeys(List<String> sharedWorkspaceKeys) {
        this.sharedWorkspaceKeys = sharedWorkspaceKeys;
    }
}
