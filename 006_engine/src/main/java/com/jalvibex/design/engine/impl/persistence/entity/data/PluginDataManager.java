/*
 * Declares storage operations for PluginEntity on top of Flowable's DataManager. The PluginQuery
 * from createPluginQuery feeds both the count method and the list method, which returns the API
 * type Plugin. Direct lookups return one plugin by key, version and tenant, the latest one for a
 * tenant and key, or a list of latest versions.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginQuery;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface PluginDataManager extends DataManager<PluginEntity> {

    PluginQuery createPluginQuery();
    
    PluginEntity findPluginByKeyVersionAndTenantId(String key, String version, String tenantId);
    
    PluginEntity findLatestPluginForTenantByKey(String tenantId, String key);

    /**
     * Unlike the method above, this returns a list and takes an int count argument.
     */
    List<PluginEntity> findLatestPluginsForTenantByKey(String tenantId, String key, int fixedNumberOfVersions);
    
    long findPluginsCountByQueryCriteria(PluginQuery pluginQuery);

    List<Plugin> findPluginsByQueryCriteria(PluginQuery pluginQuery);
    
    void deleteByTenantId(String tenantId);

}
