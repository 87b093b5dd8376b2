/*
 * Implements workspace persistence. Lookups, query creation and counts go straight to the
 * workspace data manager, while both deletion paths cascade first. delete clears one workspace's
 * related data and then lets the base class remove the row. deleteByTenantId loads the tenant's
 * workspaces, clears the related data of each, then removes all of that tenant's workspace rows in
 * a single data manager call. Related data is reached through other entity managers, which
 * protected getters fetch from the engine configuration on every call.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.WorkspaceDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class WorkspaceEntityManagerImpl
    extends AbstractEngineEntityManager<DesignEngineConfiguration, WorkspaceEntity, WorkspaceDataManager>
    implements WorkspaceEntityManager {

    public WorkspaceEntityManagerImpl(DesignEngineConfiguration engineConfiguration, WorkspaceDataManager workspaceDataManager) {
        super(engineConfiguration, workspaceDataManager);
    }

    @Override
    public void delete(WorkspaceEntity entity, boolean fireDeleteEvent) {
        // Related rows keyed by the workspace id are cleared before the base class deletes the
        // workspace itself.
        deletedRelatedData(entity);
        super.delete(entity, fireDeleteEvent);
    }

    @Override
    public WorkspaceEntity findByTenantIdAndWorkspaceKey(String tenantId, String workspaceKey) {
        return dataManager.findByTenantIdAndWorkspaceKey(tenantId, workspaceKey);
    }

    @Override
    public List<WorkspaceEntity> findByTenantIdAndWorkspaceKeys(String tenantId, List<String> workspaceKeys) {
        return dataManager.findByTenantIdAndWorkspaceKeys(tenantId, workspaceKeys);
    }

    @Override
    public WorkspaceQuery createWorkspaceQuery() {
        return dataManager.createWorkspaceQuery();
    }

    @Override
    public List<WorkspaceEntity> findWorkspacesByTenantId(String tenantId) {
        return dataManager.findWorkspacesByTenantId(tenantId);
    }

    @Override
    public List<Workspace> findWorkspacesByQueryCriteria(WorkspaceQuery query) {
        return dataManager.findWorkspacesByQueryCriteria(query);
    }

    @Override
    public long findWorkspaceCountByQueryCriteria(WorkspaceQuery query) {
        return dataManager.findWorkspaceCountByQueryCriteria(query);
    }
    
    @Override
    public void deleteByTenantId(String tenantId) {
        // The workspaces must be loaded before the bulk delete, because their ids are needed to
        // clear related data. For a tenant with no workspaces, the loop does nothing and only the
        // bulk delete runs.
        List<WorkspaceEntity> workspaces = findWorkspacesByTenantId(tenantId);
        for(WorkspaceEntity workspace : workspaces) {
            deletedRelatedData(workspace);
        }
        // One data manager call removes every workspace row of the tenant without going through
        // delete(entity), so the base class's per-entity delete handling does not run for these
        // rows.
        dataManager.deleteByTenantId(tenantId);
    }
    
    /**
     * Clears everything tied to one workspace id in this order: models, workspace-scoped identity
     * links, model history, package revisions, workspace-scoped plugin links and model
     * generations, then the data manager's shared-workspace removal for that id. Both delete paths
     * share this method.
     */
    protected void deletedRelatedData(WorkspaceEntity workspace) {
        getModelEntityManager().deleteModelsByWorkspaceId(workspace.getId());
        // The scope type string "workspace" is passed with the id, so only links scoped to
        // workspaces are selected. The same literal is used for plugin links below.
        getIdentityLinkEntityManager().deleteIdentityLinksByScopeIdAndScopeType(workspace.getId(), "workspace");
        getModelHistoryEntityManager().deleteModelsByWorkspaceId(workspace.getId());
        getPackageRevisionEntityManager().deletePackageRevisionsByWorkspaceId(workspace.getId());
        getPluginLinkEntityManager().deletePluginLinksByScopeIdAndScopeType(workspace.getId(), "workspace");
        getModelGenerationEntityManager().deleteModelGenerationsByWorkspaceId(workspace.getId());
        // This is the only step that goes through this manager's own data manager, and it runs
        // after the other managers have cleared their rows.
        dataManager.removeWorkspaceAsSharedWorkspace(workspace.getId());
    }
    
    /**
     * Each getter looks up its manager from the engine configuration on every call; because they
     * are protected, a subclass can override them to change the cascade.
     */
    protected DesignIdentityLinkEntityManager getIdentityLinkEntityManager() {
        return engineConfiguration.getEntityManagers().getIdentityLinkEntityManager();
    }
    
    protected ModelEntityManager getModelEntityManager() {
        return engineConfiguration.getEntityManagers().getModelEntityManager();
    }
    
    protected ModelHistoryEntityManager getModelHistoryEntityManager() {
        return engineConfiguration.getEntityManagers().getModelHistoryEntityManager();
    }
    
    protected PackageRevisionEntityManager getPackageRevisionEntityManager() {
        return engineConfiguration.getEntityManagers().getPackageRevisionEntityManager();
    }
    
    protected PluginLinkEntityManager getPluginLinkEntityManager() {
        return engineConfiguration.getEntityManagers().getPluginLinkEntityManager();
    }
    
    protected ModelGenerationEntityManager getModelGenerationEntityManager() {
        return engineConfiguration.getEntityManagers().getModelGenerationEntityManager();
    }

}
