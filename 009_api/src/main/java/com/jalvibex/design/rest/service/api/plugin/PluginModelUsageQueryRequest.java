/*
 * Binds query parameters for listing models that use a plugin, adding an optional tenant filter to
 * the inherited paging and sorting fields.
 */
package com.jalvibex.design.rest.service.api.plugin;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying models used by a plugin")
public class PluginModelUsageQueryRequest extends PaginateRequest {

    /**
     * Null when the parameter is absent.
     */
    protected String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    @ApiParam(value = "Only return models from the given tenant. Only super admin users are allowed to use this.")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
