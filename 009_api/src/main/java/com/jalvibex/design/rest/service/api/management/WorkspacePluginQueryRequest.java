/*
 * Request parameters for listing plugins linked to a workspace: paging and sorting inherited from
 * PaginateRequest, plus optional search text that the resource applies only when non-empty.
 */
package com.jalvibex.design.rest.service.api.management;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying plugins in a workspace")
public class WorkspacePluginQueryRequest extends PaginateRequest {

    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam(value = "Only return plugins matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
