/*
 * Paginated query parameters for listing package revisions, adding an optional search text filter
 * on top of the inherited paging fields.
 */
package com.jalvibex.design.rest.service.api.model.history;

import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

public class PackageRevisionsQueryRequest extends PaginateRequest {

    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return revisions matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
