/*
 * Implements plugin persistence mostly by delegating to the PluginDataManager, including query
 * creation, which comes from the data manager here. Both delete paths clear plugin resources
 * before plugin rows. A single delete removes that plugin's resources first. A tenant-wide delete
 * removes the resources of the tenant's plugins before the plugins themselves. The resource
 * manager is fetched from the engine configuration on each use.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginDataManager;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PluginEntityManagerImpl extends AbstractEngineEntityManager<DesignEngineConfiguration, PluginEntity, PluginDataManager> implements PluginEntityManager {

    public PluginEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PluginDataManager pluginDataManager) {
        super(engineConfiguration, pluginDataManager);
    }

    @Override
    public void delete(PluginEntity entity, boolean fireDeleteEvent) {
        // Resources are removed before the plugin row so that none are left pointing at a deleted
        // plugin.
        deleteRelatedData(entity);
        super.delete(entity, fireDeleteEvent);
    }

    @Override
    public PluginQuery createPluginQuery() {
        return dataManager.createPluginQuery();
    }

    @Override
    public PluginEntity findPluginByKeyVersionAndTenantId(String key, String version, String tenantId) {
        return dataManager.findPluginByKeyVersionAndTenantId(key, version, tenantId);
    }

    @Override
    public PluginEntity findLatestPluginForTenantByKey(String tenantId, String key) {
        return dataManager.findLatestPluginForTenantByKey(tenantId, key);
    }

    @Override
    public List<PluginEntity> findLatestPluginsForTenantByKey(String tenantId, String key, int maxVersions) {
        return dataManager.findLatestPluginsForTenantByKey(tenantId, key, maxVersions);
    }

    @Override
    public long findPluginsCountByQueryCriteria(PluginQuery query) {
        return dataManager.findPluginsCountByQueryCriteria(query);
    }

    @Override
    public List<Plugin> findPluginsByQueryCriteria(PluginQuery query) {
        return dataManager.findPluginsByQueryCriteria(query);
    }

    @Override
    public void deleteByTenantId(String tenantId) {
        // Resources are cleared before the tenant's plugins, the same order the single-plugin
        // delete keeps.
        getPluginResourceEntityManager().deleteByPluginTenantId(tenantId);
        dataManager.deleteByTenantId(tenantId);
    }

    protected void deleteRelatedData(PluginEntity plugin) {
        getPluginResourceEntityManager().deleteByPluginId(plugin.getId());
    }

    protected PluginResourceEntityManager getPluginResourceEntityManager() {
        return engineConfiguration.getEntityManagers().getPluginResourceEntityManager();
    }
}
