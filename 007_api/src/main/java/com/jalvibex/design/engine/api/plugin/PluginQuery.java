/*
 * Declares the filters and orderings used to search installed plugins. Each method returns
 * PluginQuery so calls can be chained, and the methods inherited from Flowable's Query then run
 * the search.
 */
package com.jalvibex.design.engine.api.plugin;

import org.flowable.common.engine.api.query.Query;

/**
 * Exposes query methods for querying plugins.
 */
public interface PluginQuery extends Query<PluginQuery, Plugin> {
    
    PluginQuery id(String id);
    
    PluginQuery key(String key);

    PluginQuery version(String version);

    PluginQuery versionLike(String version);

    PluginQuery searchText(String searchText);
    
    PluginQuery onlyGlobalPlugins();
    
    PluginQuery onlyTenantPlugins();
    
    PluginQuery visibleToTenantId(String tenantId);
    
    PluginQuery latest();
    
    /**
     * Both scope filters take the scope type and the scope id as a pair.
     */
    PluginQuery linkedToScope(String scopeType, String scopeId);
    
    PluginQuery availableForScope(String scopeType, String scopeId);
    
    PluginQuery orderByVersion();
    
    PluginQuery orderByKey();
}
