/*
 * Entry point for managing tenants, workspaces, deployment server entries, client registrations
 * and plugin links. Most areas follow one pattern: create a query to read, a builder to add, an
 * update builder bound to an id to change, and delete by id. Workspace access is granted and
 * revoked per user or group with an access type and scope type, and read back as
 * DesignIdentityLink lists. Tenant setup runs through a separate builder that reads configuration
 * streams or classpath resources.
 */
package com.jalvibex.design.engine.api.management;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.plugin.PluginLinkBuilder;

import java.util.List;

public interface DesignManagementService {

    // TENANTS
    TenantQuery createTenantQuery();

    /**
     * The tenant name is given here, and the builder adds the description.
     */
    TenantBuilder createTenantBuilder(String name);

    TenantUpdateBuilder createTenantUpdateBuilder(String tenantId);

    void deleteTenant(String tenantId);

    // WORKSPACES
    WorkspaceBuilder createWorkspaceBuilder(String tenantId, String name);

    /**
     * Unlike the other update factories, this one takes no id; the target is set with
     * WorkspaceUpdateBuilder.workspaceId.
     */
    WorkspaceUpdateBuilder createWorkspaceUpdateBuilder();

    void deleteWorkspace(String workspaceId);

    /**
     * Links a workspace to a shared workspace; removeSharedWorkspace undoes the link, and
     * WorkspaceQuery can filter on it.
     */
    void setSharedWorkspace(String workspaceId, String sharedWorkspaceId);

    void removeSharedWorkspace(String workspaceId);

    void updateWorkspaceVisibility(String workspaceId, String visibility);

    void updateWorkspaceAllowedPackageType(String workspaceId, PackageType allowedPackageType);

    WorkspaceQuery createWorkspaceQuery();

    /**
     * Filters the workspace's identity links by the given link type.
     */
    List<DesignIdentityLink> findWorkspaceIdentityLinks(String workspaceId, String type);

    void addUserAccessToWorkspace(String workspaceId, String userId, String accessType, String scopeType);

    void removeUserAccessToWorkspace(String workspaceId, String userId, String accessType, String scopeType);

    void addGroupAccessToWorkspace(String workspaceId, String groupId, String accessType, String scopeType);

    void removeGroupAccessToWorkspace(String workspaceId, String groupId, String accessType, String scopeType);

    // DEPLOYMENT SERVER INFO
    List<DeploymentServerInfo> getDeploymentServerInfoForScopeIdAndScopeType(String scopeId, String scopeType);

    DeploymentServerInfoQuery createDeploymentServerInfoQuery();

    DeploymentServerInfoBuilder createDeploymentServerInfoBuilder();

    /**
     * The id given here fixes which entry the update builder's save() changes.
     */
    DeploymentServerInfoUpdateBuilder createDeploymentServerInfoUpdateBuilder(String deploymentServerInfoId);

    void deleteDeploymentServerInfo(String id);

    /**
     * Deletes every entry of one scope in one call, where deleteDeploymentServerInfo removes one
     * entry by id.
     */
    void deleteDeploymentServerInfoByScopeIdAndScopeType(String scopeId, String scopeType);

    // DESIGN CLIENT REGISTRATION INFO
    DesignClientRegistrationInfoQuery createDesignClientRegistrationInfoQuery();

    DesignClientRegistrationInfoBuilder createDesignClientRegistrationInfoBuilder();

    DesignClientRegistrationInfoUpdateBuilder createDesignClientRegistrationInfoUpdateBuilder(String designClientRegistrationInfoId);

    void deleteDesignClientRegistrationInfo(String id);

    /**
     * Bulk removal by tenant, next to deleteDesignClientRegistrationInfo, which removes one entry
     * by id.
     */
    void deleteDesignClientRegistrationInfoByTenantId(String tenantId);

    TenantSetupBuilder createTenantSetupBuilder();

    Workspace findSystemWorkspaceForWorkspaceId(String workspaceId);

    /**
     * The builder is bound to the workspace given here; removePluginLink needs both the workspace
     * id and the link id.
     */
    PluginLinkBuilder createPluginLinkBuilder(String workspaceId);

    void removePluginLink(String workspaceId, String pluginLinkId);
}
