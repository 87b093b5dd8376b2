/*
 * Holds the GET parameters for listing tags: the paging and sort fields inherited from the
 * Flowable paginate request, plus an optional search text that the mapper copies onto the engine
 * query only when it is non-null.
 */
package com.jalvibex.design.rest.service.api.model.tags;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import org.flowable.common.rest.api.PaginateRequest;

@ApiModel(description = "Request that is used for querying model tags")
public class ModelTagQueryRequest extends PaginateRequest {

    protected String searchText;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return models matching the searchText.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

}
