/*
 * Exposes the management API for tenants, workspaces, workspace access, deployment server info,
 * client registration info and plugin links. Three patterns recur. Queries are created by entity
 * managers taken straight from the configuration, without going through a command. Builders are
 * built with the command executor and write nothing until their own save or create runs. One-step
 * operations wrap their arguments in a command and run it at once through the executor, returning
 * its result where there is one.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.DeploymentServerInfo;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoBuilder;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoQuery;
import com.jalvibex.design.engine.api.management.DeploymentServerInfoUpdateBuilder;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoBuilder;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoQuery;
import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfoUpdateBuilder;
import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.TenantBuilder;
import com.jalvibex.design.engine.api.management.TenantQuery;
import com.jalvibex.design.engine.api.management.TenantSetupBuilder;
import com.jalvibex.design.engine.api.management.TenantUpdateBuilder;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceBuilder;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.engine.api.management.WorkspaceUpdateBuilder;
import com.jalvibex.design.engine.api.plugin.PluginLinkBuilder;
import com.jalvibex.design.engine.impl.cmd.AddIdentityLinkForWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteClientRegistrationInfoByIdCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteClientRegistrationInfoByTenantIdCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteDeploymentServerInfoByIdCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteDeploymentServerInfoByScopeIdAndScopeTypeCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteTenantCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.FindIdentityLinksForWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.FindSystemWorkspaceByWorkspaceByIdCmd;
import com.jalvibex.design.engine.impl.cmd.GetDeploymentServerInfoForScopeCmd;
import com.jalvibex.design.engine.impl.cmd.RemoveIdentityLinkForWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.RemoveSharedWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.RemoveWorkspacePluginLinkCmd;
import com.jalvibex.design.engine.impl.cmd.SetSharedWorkspaceCmd;
import com.jalvibex.design.engine.impl.cmd.UpdateWorkspaceAllowedPackageTypeCmd;
import com.jalvibex.design.engine.impl.cmd.UpdateWorkspaceVisibilityCmd;

import java.util.List;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class DesignManagementServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements DesignManagementService {

    /**
     * Hands the configuration to CommonEngineServiceImpl, which provides the configuration and
     * commandExecutor fields used below.
     */
    public DesignManagementServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    /**
     * The query is built from the entity manager outside any command; it only reaches storage when
     * its list or count method runs.
     */
    @Override
    public TenantQuery createTenantQuery() {
        return configuration.getEntityManagers().getTenantEntityManager().createTenantQuery();
    }

    /**
     * Only constructs the builder with the tenant id and the executor; no tenant exists until the
     * builder itself runs.
     */
    @Override
    public TenantBuilder createTenantBuilder(String tenantId) {
        return new TenantBuilderImpl(tenantId, commandExecutor);
    }

    @Override
    public TenantUpdateBuilder createTenantUpdateBuilder(String tenantId) {
        return new TenantUpdateBuilderImpl(tenantId, commandExecutor);
    }

    /**
     * Runs DeleteTenantCmd synchronously; what is removed along with the tenant is decided by that
     * command.
     */
    @Override
    public void deleteTenant(String tenantId) {
        commandExecutor.execute(new DeleteTenantCmd(tenantId));
    }

    /**
     * Takes the tenant id and workspace key up front, whereas the update builder below is created
     * with neither.
     */
    @Override
    public WorkspaceBuilder createWorkspaceBuilder(String tenantId, String workspaceKey) {
        return new WorkspaceBuilderImpl(tenantId, workspaceKey, commandExecutor);
    }

    @Override
    public WorkspaceUpdateBuilder createWorkspaceUpdateBuilder() {
        return new WorkspaceUpdateBuilderImpl(commandExecutor);
    }

    @Override
    public void deleteWorkspace(String workspaceId) {
        commandExecutor.execute(new DeleteWorkspaceCmd(workspaceId));
    }

    /**
     * Runs SetSharedWorkspaceCmd with both workspace ids; removeSharedWorkspace below needs only
     * the workspace id.
     */
    @Override
    public void setSharedWorkspace(String workspaceId, String sharedWorkspaceId) {
        commandExecutor.execute(new SetSharedWorkspaceCmd(workspaceId, sharedWorkspaceId));
    }

    @Override
    public void removeSharedWorkspace(String workspaceId) {
        commandExecutor.execute(new RemoveSharedWorkspaceCmd(workspaceId));
    }

    /**
     * The visibility is passed as a plain String; any checking of its value happens inside the
     * command.
     */
    @Override
    public void updateWorkspaceVisibility(String workspaceId, String newVisibility) {
        commandExecutor.execute(new UpdateWorkspaceVisibilityCmd(workspaceId, newVisibility));
    }

    /**
     * The new allowed type is passed as a PackageType enum value, unlike visibility above.
     */
    @Override
    public void updateWorkspaceAllowedPackageType(String workspaceId, PackageType newAllowedPackageType) {
        commandExecutor.execute(new UpdateWorkspaceAllowedPackageTypeCmd(workspaceId, newAllowedPackageType));
    }

    @Override
    public WorkspaceQuery createWorkspaceQuery() {
        return configuration.getEntityManagers().getWorkspaceEntityManager().createWorkspaceQuery();
    }

    /**
     * Identifies the workspace by tenant id and workspace key rather than by workspace id, as do
     * the four access methods below.
     */
    @Override
    public List<DesignIdentityLink> findWorkspaceIdentityLinks(String tenantId, String workspaceKey) {
        return commandExecutor.execute(new FindIdentityLinksForWorkspaceCmd(tenantId, workspaceKey));
    }

    /**
     * The user and group variants share one command class each for adding and removing; the
     * forUser and forGroup factories choose the kind of link, and the arguments keep the same
     * order.
     */
    @Override
    public void addUserAccessToWorkspace(String userId, String tenantId, String workspaceKey, String accessType) {
        commandExecutor.execute(AddIdentityLinkForWorkspaceCmd.forUser(userId, tenantId, workspaceKey, accessType));
    }

    @Override
    public void removeUserAccessToWorkspace(String userId, String tenantId, String workspaceKey, String accessType) {
        commandExecutor.execute(RemoveIdentityLinkForWorkspaceCmd.forUser(userId, tenantId, workspaceKey, accessType));
    }

    @Override
    public void addGroupAccessToWorkspace(String group, String tenantId, String workspaceKey, String accessType) {
        commandExecutor.execute(AddIdentityLinkForWorkspaceCmd.forGroup(group, tenantId, workspaceKey, accessType));
    }

    @Override
    public void removeGroupAccessToWorkspace(String group, String tenantId, String workspaceKey, String accessType) {
        commandExecutor.execute(RemoveIdentityLinkForWorkspaceCmd.forGroup(group, tenantId, workspaceKey, accessType));
    }

    /**
     * Returns the result of GetDeploymentServerInfoForScopeCmd for one scope id and scope type.
     */
    @Override
    public List<DeploymentServerInfo> getDeploymentServerInfoForScopeIdAndScopeType(String scopeId, String scopeType) {
        return commandExecutor.execute(new GetDeploymentServerInfoForScopeCmd(scopeId, scopeType));
    }

    @Override
    public DeploymentServerInfoBuilder createDeploymentServerInfoBuilder() {
        return new DeploymentServerInfoBuilderImpl(commandExecutor);
    }

    /**
     * The builder receives the record id at creation, like the client registration update builder
     * further down.
     */
    @Override
    public DeploymentServerInfoUpdateBuilder createDeploymentServerInfoUpdateBuilder(String id) {
        return new DeploymentServerInfoUpdateBuilderImpl(id, commandExecutor);
    }

    @Override
    public void deleteDeploymentServerInfo(String id) {
        commandExecutor.execute(new DeleteDeploymentServerInfoByIdCmd(id));
    }

    /**
     * Removes by scope, the same pair of values used by
     * getDeploymentServerInfoForScopeIdAndScopeType above, rather than by record id.
     */
    @Override
    public void deleteDeploymentServerInfoByScopeIdAndScopeType(String scopeId, String scopeType) {
        commandExecutor.execute(new DeleteDeploymentServerInfoByScopeIdAndScopeTypeCmd(scopeId, scopeType));
    }
    
    /**
     * Returns DesignClientRegistrationInfoQueryImpl filters through the entity manager; each
     * filter there rejects null when it is set.
     */
    @Override
    public DesignClientRegistrationInfoQuery createDesignClientRegistrationInfoQuery() {
        return configuration.getEntityManagers().getDesignClientRegistrationInfoEntityManager().createDesignClientRegistrationInfoQuery();
    }
    
    @Override
    public DesignClientRegistrationInfoBuilder createDesignClientRegistrationInfoBuilder() {
        return new DesignClientRegistrationInfoBuilderImpl(commandExecutor);
    }
    
    /**
     * An empty or null id throws at once in the builder's constructor. On save, any field left
     * unset is stored as null.
     */
    @Override
    public DesignClientRegistrationInfoUpdateBuilder createDesignClientRegistrationInfoUpdateBuilder(String id) {
        return new DesignClientRegistrationInfoUpdateBuilderImpl(id, commandExecutor);
    }
    
    /**
     * Deletes one record by its id; the next method deletes by tenant id instead.
     */
    @Override
    public void deleteDesignClientRegistrationInfo(String id) {
        commandExecutor.execute(new DeleteClientRegistrationInfoByIdCmd(id));
    }
    
    @Override
    public void deleteDesignClientRegistrationInfoByTenantId(String tenantId) {
        commandExecutor.execute(new DeleteClientRegistrationInfoByTenantIdCmd(tenantId));
    }

    /**
     * Built directly by the entity manager, like the other queries in this service.
     */
    @Override
    public DeploymentServerInfoQuery createDeploymentServerInfoQuery() {
        return configuration.getEntityManagers().getDeploymentServerInfoEntityManager().createDeploymentServerInfoQuery();
    }

    /**
     * The tenant setup builder is the only builder here that also receives the configuration's
     * ObjectMapper alongside the executor.
     */
    @Override
    public TenantSetupBuilder createTenantSetupBuilder() {
        return new TenantSetupBuilderImpl(commandExecutor, configuration.getObjectMapper());
    }

    /**
     * Returns the workspace that FindSystemWorkspaceByWorkspaceByIdCmd finds for the given
     * workspace id.
     */
    @Override
    public Workspace findSystemWorkspaceForWorkspaceId(String workspaceId) {
        return commandExecutor.execute(new FindSystemWorkspaceByWorkspaceByIdCmd(workspaceId));
    }

    /**
     * The plugin link builder is bound to one workspace id when created; removal below also needs
     * the plugin key.
     */
    @Override
    public PluginLinkBuilder createPluginLinkBuilder(String workspaceId) {
        return new WorkspacePluginLinkBuilder(workspaceId, commandExecutor);
    }

    @Override
    public void removePluginLink(String workspaceId, String pluginKey) {
        commandExecutor.execute(new RemoveWorkspacePluginLinkCmd(workspaceId, pluginKey));
    }
}
