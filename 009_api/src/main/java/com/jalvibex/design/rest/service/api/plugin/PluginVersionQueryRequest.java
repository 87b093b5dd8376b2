/*
 * Carries paging parameters plus an optional version search text; listPluginVersions appends a
 * trailing % when the text has no wildcard and uses the result as a version pattern.
 */
package com.jalvibex.design.rest.service.api.plugin;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying plugin versions")
public class PluginVersionQueryRequest extends PaginateRequest {

    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return plugins matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
