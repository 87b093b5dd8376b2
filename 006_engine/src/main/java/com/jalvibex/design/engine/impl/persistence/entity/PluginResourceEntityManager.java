/*
 * Declares plugin resource storage operations: building queries, finding resource names or a
 * single resource by plugin, finding palette or model-related resources for several plugins,
 * listing and counting query matches, and bulk deletion by plugin or by tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.plugin.PluginResource;
import com.jalvibex.design.engine.api.plugin.PluginResourceQuery;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.EntityManager;

public interface PluginResourceEntityManager extends EntityManager<PluginResourceEntity> {

    PluginResourceQuery createPluginResourceQuery();

    List<String> findPluginResourceNamesByPluginId(String pluginId);
    
    PluginResourceEntity findResourceByPluginIdAndName(String pluginId, String resourceName);

    List<PluginResourceEntity> findPluginPaletteResourcesByPluginIds(Collection<String> pluginIds);
    
    List<PluginResourceEntity> findPluginResourcesByPluginIdsAndRelatedModelIds(Collection<String> pluginIds, List<String> relatedModelIds);

    /**
     * Unlike the other finders, the query-criteria lookup returns the API PluginResource type
     * rather than the entity type.
     */
    List<PluginResource> findPluginResourcesByQueryCriteria(PluginResourceQuery pluginResourceQuery);

    long findPluginResourcesCountByQueryCriteria(PluginResourceQuery pluginResourceQuery);

    void deleteByPluginId(String pluginId);

    void deleteByPluginTenantId(String tenantId);

}
