/*
 * Holds the paging and sorting parameters inherited from PaginateRequest, plus an optional search
 * text that listPluginResources passes unchanged to the resource query when it is not empty.
 */
package com.jalvibex.design.rest.service.api.plugin;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying plugin resources")
public class PluginResourceQueryRequest extends PaginateRequest {

    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return plugins matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
