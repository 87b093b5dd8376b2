/*
 * Implements plugin resource persistence by forwarding each query creation, lookup, count and bulk
 * delete to the plugin resource data manager supplied at construction. The class holds no state
 * beyond what the base entity manager keeps. It performs no validation, so a null plugin id, null
 * name or empty id collection reaches the data manager unchanged, and the data manager alone
 * decides what such input returns. Query objects also come from the data manager, so building and
 * running a query stay within the same data layer.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.plugin.PluginResource;
import com.jalvibex.design.engine.api.plugin.PluginResourceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.data.PluginResourceDataManager;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.AbstractEngineEntityManager;

public class PluginResourceEntityManagerImpl
    extends AbstractEngineEntityManager<DesignEngineConfiguration, PluginResourceEntity, PluginResourceDataManager>
    implements PluginResourceEntityManager {

    /**
     * Passes both arguments to the base class, which provides the engineConfiguration and
     * dataManager fields used below.
     */
    public PluginResourceEntityManagerImpl(DesignEngineConfiguration engineConfiguration, PluginResourceDataManager dataManager) {
        super(engineConfiguration, dataManager);
    }

    @Override
    public PluginResourceQuery createPluginResourceQuery() {
        return dataManager.createPluginResourceQuery();
    }

    @Override
    public List<String> findPluginResourceNamesByPluginId(String pluginId) {
        return dataManager.findPluginResourceNamesByPluginId(pluginId);
    }
    
    @Override
    public PluginResourceEntity findResourceByPluginIdAndName(String pluginId, String resourceName) {
        // Returns whatever the data manager finds for the plugin and name pair; this method adds
        // no not-found handling.
        return dataManager.findResourceByPluginIdAndName(pluginId, resourceName);
    }

    @Override
    public List<PluginResourceEntity> findPluginPaletteResourcesByPluginIds(Collection<String> pluginIds) {
        return dataManager.findPluginPaletteResourcesByPluginIds(pluginIds);
    }

    @Override
    public List<PluginResourceEntity> findPluginResourcesByPluginIdsAndRelatedModelIds(Collection<String> pluginIds, List<String> relatedModelIds) {
        // The plugin ids may be any Collection, but the related model ids must be a List, matching
        // the data manager signature.
        return dataManager.findPluginResourcesByPluginIdsAndRelatedModelIds(pluginIds, relatedModelIds);
    }

    @Override
    public List<PluginResource> findPluginResourcesByQueryCriteria(PluginResourceQuery pluginResourceQuery) {
        return dataManager.findPluginResourcesByQueryCriteria(pluginResourceQuery);
    }

    @Override
    public long findPluginResourcesCountByQueryCriteria(PluginResourceQuery pluginResourceQuery) {
        // The count uses the same query criteria as the list lookup above, so the two can be
        // paired for paging.
        return dataManager.findPluginResourcesCountByQueryCriteria(pluginResourceQuery);
    }

    @Override
    public void deleteByPluginId(String pluginId) {
        // Removes the plugin's resources in one data manager call instead of calling
        // delete(entity) for each, so the base class's per-entity delete handling does not run for
        // them.
        dataManager.deleteByPluginId(pluginId);
    }

    @Override
    public void deleteByPluginTenantId(String tenantId) {
        // Also a bulk data manager delete, which removes resources by their plugin's tenant rather
        // than by a single plugin id.
        dataManager.deleteByPluginTenantId(tenantId);
    }

}
