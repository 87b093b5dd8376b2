/*
 * Binds query parameters for the plugin list endpoint, which reads each field to narrow the engine
 * query; paging and sorting come from the base request.
 */
package com.jalvibex.design.rest.service.api.plugin;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying installed plugins")
public class PluginQueryRequest extends PaginateRequest {

    protected String searchText;
    /**
     * Left null, the endpoint restricts a caller without super admin rights to its own tenant; any
     * non-null value is allowed only for super admins.
     */
    protected String visibleToTenantId;
    /**
     * The boolean flags default to false when the parameter is absent, so each filter applies only
     * when explicitly set.
     */
    protected boolean latest;
    /**
     * Setting this as a caller without super admin rights makes the plugin list endpoint fail with
     * a forbidden error.
     */
    protected boolean onlyGlobalPlugins;
    protected boolean onlyTenantPlugins;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return plugins matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getVisibleToTenantId() {
        return visibleToTenantId;
    }

    @ApiParam(value = "Only return plugins for the given tenant. Only super admin users are allowed to query across tenants.")
    public void setVisibleToTenantId(String visibleToTenantId) {
        this.visibleToTenantId = visibleToTenantId;
    }

    public boolean isLatest() {
        return latest;
    }

    @ApiParam(value = "Only return latest versions of the plugins.")
    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    public boolean isOnlyGlobalPlugins() {
        return onlyGlobalPlugins;
    }

    @ApiParam(value = "Only return global plugins.")
    public void setOnlyGlobalPlugins(boolean onlyGlobalPlugins) {
        this.onlyGlobalPlugins = onlyGlobalPlugins;
    }

    public boolean isOnlyTenantPlugins() {
        return onlyTenantPlugins;
    }

    @ApiParam(value = "Only return plugins installed in a tenant.")
    public void setOnlyTenantPlugins(boolean onlyTenantPlugins) {
        this.onlyTenantPlugins = onlyTenantPlugins;
    }
}
