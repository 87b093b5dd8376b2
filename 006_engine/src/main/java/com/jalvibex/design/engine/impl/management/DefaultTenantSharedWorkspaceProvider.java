/*
 * Contract for finding default-tenant workspaces whose keys appear in a configured list of shared
 * workspace keys, and for getting or setting that list.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;

import java.util.List;

public interface DefaultTenantSharedWorkspaceProvider {

    List<WorkspaceEntity> findDefaultTenantSharedWorkspaces();

    WorkspaceEntity findDefaultTenantSharedWorkspace(String key);

    List<String> getSharedWorkspaceKeys();

    void setSharedWorkspaceKeys(List<String> sharedWorkspaceKeys);
}
