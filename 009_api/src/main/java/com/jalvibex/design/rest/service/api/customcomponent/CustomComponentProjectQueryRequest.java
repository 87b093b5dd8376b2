/*
 * Carries an optional free-text filter for listing custom component projects, on top of the paging
 * fields it inherits from PaginateRequest.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying custom component projects")
public class CustomComponentProjectQueryRequest extends PaginateRequest {

    /**
     * Stays null when the caller sends no search text.
     */
    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return custom component projects matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

}
