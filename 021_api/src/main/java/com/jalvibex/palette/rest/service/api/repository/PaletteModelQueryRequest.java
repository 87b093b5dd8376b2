/*
 * Holds the query parameters of the palette model listing, bound from the request by
 * queryPaletteModels, on top of the paging and sorting fields of PaginateRequest.
 */
package com.jalvibex.palette.rest.service.api.repository;

import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

public class PaletteModelQueryRequest extends PaginateRequest {

    /**
     * Matched against the palette definition category; null or empty means no category filter.
     */
    protected String scopeType;
    protected String searchText;
    /**
     * Defaults to false, which lists starred and unstarred models alike.
     */
    protected boolean onlyStarredModels;

    public String getScopeType() {
        return scopeType;
    }

    @ApiParam("Only return palette models for the given scope type.")
    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return palette models matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public boolean isOnlyStarredModels() {
        return onlyStarredModels;
    }

    @ApiParam("Only return palette models that have been starred by the user doing the request.")
    public void setOnlyStarredModels(boolean onlyStarredModels) {
        this.onlyStarredModels = onlyStarredModels;
    }
}
