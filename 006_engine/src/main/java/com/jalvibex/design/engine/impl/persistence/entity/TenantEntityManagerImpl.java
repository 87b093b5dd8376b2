/*
 * Implements tenant persistence. Query creation, listing and counting are delegated to the tenant
 * data manager. Its main work is a cascading delete: before the tenant row is removed, it clears
 * the tenant's workspaces, model tags, access tokens, identity info, custom components, custom
 * component projects and plugins. Each of those entity managers is looked up from the engine
 * configuration when delete runs. The protected getters at the bottom gather three of those
 * lookups, and a subclass can override them.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.TenantDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class TenantEntityManagerImpl
    extends AbstractEngineEntityManager<DesignEngineConfiguration, TenantEntity, TenantDataManager>
    implements TenantEntityManager {

    public TenantEntityManagerImpl(DesignEngineConfiguration engineConfiguration, TenantDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }
    
    @Override
    public void delete(TenantEntity entity, boolean fireDeleteEvent) {
        // Each dependent manager is fetched from the engine configuration at delete time rather
        // than held in a field.
        DesignEntityManagers designEntityManagers = engineConfiguration.getEntityManagers();
        // Workspaces go first. If this is WorkspaceEntityManagerImpl, its bulk delete also clears
        // each workspace's models, history, links, package revisions and generations before
        // removing the workspace rows.
        designEntityManagers.getWorkspaceEntityManager().deleteByTenantId(entity.getId());
        // Every dependent delete is keyed by the tenant's own id, taken from the entity being
        // deleted.
        getModelTagEntityManager().deleteByTenantId(entity.getId());
        getAccessTokenEntityManager().deleteTokensByTenantId(entity.getId());
        getIdentityInfoEntityManager().deleteByTenantId(entity.getId());
        designEntityManagers.getCustomComponentEntityManager().deleteByTenantId(entity.getId());
        designEntityManagers.getCustomComponentProjectEntityManager().deleteByTenantId(entity.getId());
        designEntityManagers.getPluginEntityManager().deleteByTenantId(entity.getId());
        // The tenant row is removed only after all the dependent deletes above have run.
        super.delete(entity, fireDeleteEvent);
    }

    @Override
    public TenantQuery createTenantQuery() {
        return dataManager.createTenantQuery();
    }

    @Override
    public List<Tenant> findTenantsByQueryCriteria(TenantQuery query) {
        return dataManager.findTenantsByQueryCriteria(query);
    }

    @Override
    public long findTenantCountByQueryCriteria(TenantQuery query) {
        return dataManager.findTenantCountByQueryCriteria(query);
    }
    
    /**
     * The three getters are protected, so a subclass can return a different manager for the
     * cascade.
     */
    protected ModelTagEntityManager getModelTagEntityManager() {
        return engineConfiguration.getEntityManagers().getModelTagEntityManager();
    }
    
    protected DesignAccessTokenEntityManager getAccessTokenEntityManager() {
        return engineConfiguration.getEntityManagers().getAccessTokenEntityManager();
    }
    
    protected DesignIdentityInfoEntityManager getIdentityInfoEntityManager() {
        return engineConfiguration.getEntityManagers().getIdentityInfoEntityManager();
    }

}
