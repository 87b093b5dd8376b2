/*
 * Holds the common filter parameters for model search endpoints, on top of the paging fields
 * inherited from PaginateRequest. Each setter carries an @ApiParam describing one filter, so
 * Swagger documents them as request parameters. The boolean filters are primitives: an omitted
 * parameter reads as false, which switches that filter off rather than leaving it unset.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiParam;

import java.util.Collection;

import org.flowable.common.rest.api.PaginateRequest;

public class BaseModelQueryRequest extends PaginateRequest {

    protected String searchText;

    /**
     * Tag names a model must all carry to match, per the parameter description; a model with only
     * some of them is excluded.
     */
    protected Collection<String> allTags;

    /**
     * Tag names that exclude a model from the results, the counterpart to allTags.
     */
    protected Collection<String> tagNotIn;

    /**
     * A single sub type and a collection of sub types are kept as separate fields, and the bean
     * neither merges them nor rejects a request that sets both.
     */
    protected String modelSubType;

    protected Collection<String> modelSubTypes;

    /**
     * onlyStarredModels, onlyLockedByCurrentUser and lastUpdatedByMe filter relative to the user
     * making the request, as their parameter descriptions state, while onlyInvalid does not depend
     * on the user.
     */
    protected boolean onlyStarredModels;

    protected boolean onlyLockedByCurrentUser;

    protected boolean lastUpdatedByMe;

    protected boolean onlyInvalid;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return models matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public Collection<String> getAllTags() {
        return allTags;
    }

    @ApiParam(value = "Only return models that have match the names of all the given tags.", collectionFormat = "string")
    public void setAllTags(Collection<String> allTags) {
        this.allTags = allTags;
    }

    public Collection<String> getTagNotIn() {
        return tagNotIn;
    }

    @ApiParam(value = "Only return models that not have the given tags.", collectionFormat = "string")
    public void setTagNotIn(Collection<String> tagNotIn) {
        this.tagNotIn = tagNotIn;
    }

    public String getModelSubType() {
        return modelSubType;
    }

    @ApiParam("Only return models matching the given model sub type.")
    public void setModelSubType(String modelSubType) {
        this.modelSubType = modelSubType;
    }

    public Collection<String> getModelSubTypes() {
        return modelSubTypes;
    }

    @ApiParam("Only return models matching the given model sub types.")
    public void setModelSubTypes(Collection<String> modelSubTypes) {
        this.modelSubTypes = modelSubTypes;
    }

    public boolean isOnlyStarredModels() {
        return onlyStarredModels;
    }

    @ApiParam("Only return models that have been starred by the current user.")
    public void setOnlyStarredModels(boolean onlyStarredModels) {
        this.onlyStarredModels = onlyStarredModels;
    }

    public boolean isOnlyLockedByCurrentUser() {
        return onlyLockedByCurrentUser;
    }

    @ApiParam("Only return models that have been locked by the current user")
    public void setOnlyLockedByCurrentUser(boolean onlyLockedByCurrentUser) {
        this.onlyLockedByCurrentUser = onlyLockedByCurrentUser;
    }

    public boolean isLastUpdatedByMe() {
        return lastUpdatedByMe;
    }

    @ApiParam("Only return models that have been last updated by the user doing the request.")
    public void setLastUpdatedByMe(boolean lastUpdatedByMe) {
        this.lastUpdatedByMe = lastUpdatedByMe;
    }

    public boolean isOnlyInvalid() {
        return onlyInvalid;
    }

    @ApiParam("Only return models that are invalid.")
    public void setOnlyInvalid(boolean onlyInvalid) {
        this.onlyInvalid = onlyInvalid;
    }

}
