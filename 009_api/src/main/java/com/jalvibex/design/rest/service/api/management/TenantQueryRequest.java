/*
 * Paging request for the tenant list, with an added optional search text. The tenant collection
 * endpoint binds query parameters into it and passes the text to the tenant query only when it is
 * not empty.
 */
package com.jalvibex.design.rest.service.api.management;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying tenants")
public class TenantQueryRequest extends PaginateRequest {

    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return models matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
