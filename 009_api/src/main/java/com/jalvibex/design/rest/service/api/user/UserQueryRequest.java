/*
 * Query parameters for the user listing, bound through @ModelAttribute in queryUsers: paging and
 * sorting come from the parent, while searchText and tenantId stay null when absent. A null
 * tenantId is what keeps the listing inside the caller's own tenant.
 */
package com.jalvibex.design.rest.service.api.user;

import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

public class UserQueryRequest extends PaginateRequest {

    protected String searchText;
    protected String tenantId;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return users matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getTenantId() {
        return tenantId;
    }

    @ApiParam("Only return users from the given tenant. Only super admin users are allowed to set this value")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
