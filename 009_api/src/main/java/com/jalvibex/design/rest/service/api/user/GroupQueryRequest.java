/*
 * Request object for paged group queries: it inherits the paging and sorting fields and adds an
 * optional search text and tenant, each left null when not sent.
 */
package com.jalvibex.design.rest.service.api.user;

import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

public class GroupQueryRequest extends PaginateRequest {
    
    protected String searchText;
    protected String tenantId;
    
    
    public String getSearchText() {
        return searchText;
    }
    
    @ApiParam("Only return groups matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
    
    public String getTenantId() {
        return tenantId;
    }
    
    @ApiParam("Only return groups from the given tenant. Only super admin users are allowed to set this value")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
    
}
