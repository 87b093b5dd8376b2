/*
 * Paginated query parameters for package documents, with an optional search text filter documented
 * on its setter.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

public class PackageDocumentQueryRequest extends PaginateRequest {
    
    protected String searchText;
    
    public String getSearchText() {
        return searchText;
    }
    
    @ApiParam(value = "Only return package documents matching the given search text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
