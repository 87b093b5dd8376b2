/*
 * Defines the filter setters and the sort vocabulary for querying plugin model usages; only one
 * sort name, default, is offered.
 */
package com.jalvibex.design.rest.service.api.plugin;

import java.io.Serializable;
import java.util.Map;

import org.flowable.common.engine.api.query.Query;
import org.flowable.common.engine.api.query.QueryProperty;

public interface PluginModelUsageQuery extends Query<PluginModelUsageQuery, PluginModelUsageInfo> {

    /**
     * The intersection cast makes the lambda serializable while keeping it a QueryProperty whose
     * name is default.
     */
    QueryProperty DEFAULT_SORT = (QueryProperty & Serializable) () -> "default";

    Map<String, QueryProperty> ALLOWED_SORT_PROPERTIES = Map.of(
            "default", DEFAULT_SORT
    );

    PluginModelUsageQuery pluginId(String pluginId);

    PluginModelUsageQuery workspaceId(String workspaceId);

    PluginModelUsageQuery tenantId(String tenantId);
}
