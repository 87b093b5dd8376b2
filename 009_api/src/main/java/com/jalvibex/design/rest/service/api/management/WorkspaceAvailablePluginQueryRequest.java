/*
 * Paging request for listing the plugins available to a workspace. It adds an optional search text
 * that the endpoint using it can apply as a filter.
 */
package com.jalvibex.design.rest.service.api.management;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying available plugins for a workspace")
public class WorkspaceAvailablePluginQueryRequest extends PaginateRequest {

    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return plugins matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
