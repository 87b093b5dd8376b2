/*
 * Declares storage operations for PluginResourceEntity on top of Flowable's DataManager. Resources
 * of one plugin are read as a list of names or as one entity by name. Bulk reads take collections
 * of plugin ids. Criteria reads pass the query from createPluginResourceQuery to both the list and
 * count methods, and deletes work per plugin or per tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.plugin.PluginResource;
import com.jalvibex.design.engine.api.plugin.PluginResourceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntity;

import java.util.Collection;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface PluginResourceDataManager extends DataManager<PluginResourceEntity> {

    PluginResourceQuery createPluginResourceQuery();

    /**
     * Returns only resource names as strings, not entities.
     */
    List<String> findPluginResourceNamesByPluginId(String pluginId);

    PluginResourceEntity findResourceByPluginIdAndName(String pluginId, String extractResourceName);

    List<PluginResourceEntity> findPluginPaletteResourcesByPluginIds(Collection<String> pluginIds);

    /**
     * Takes the plugin ids as any Collection but the model ids as a List.
     */
    List<PluginResourceEntity> findPluginResourcesByPluginIdsAndRelatedModelIds(Collection<String> pluginIds, List<String> allImplementedModelIds);
    
    List<PluginResource> findPluginResourcesByQueryCriteria(PluginResourceQuery pluginResourceQuery);

    long findPluginResourcesCountByQueryCriteria(PluginResourceQuery pluginResourceQuery);

    void deleteByPluginId(String pluginId);

    void deleteByPluginTenantId(String tenantId);

}
