package com.jalvibex.design.engine.api.plugin;

import org.flowable.common.engine.api.query.Query;

/**
 * Exposes query methods for querying plugin resources.
 */
public interface PluginResourceQuery extends Query<PluginResourceQuery, PluginResource> {

    PluginResourceQuery searchText(String searchText);

    /**
     * Names repeat across plugins, so combine this with pluginId to select a single resource.
     */
    PluginResourceQuery name(String name);

    PluginResourceQuery pluginId(String pluginId);

    /**
     * Includes the generated resources in the result.
     */
    PluginResourceQuery includeGenerated();
    
    PluginResourceQuery includeContent();

}
