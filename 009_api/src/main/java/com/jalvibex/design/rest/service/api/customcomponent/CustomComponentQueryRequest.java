/*
 * Carries an optional free-text filter for listing custom components, with the paging fields
 * inherited from PaginateRequest.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying custom components")
public class CustomComponentQueryRequest extends PaginateRequest {

    /**
     * Null unless the caller sends a search text. It is documented through the ApiParam on the
     * setter.
     */
    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return custom components matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

}
