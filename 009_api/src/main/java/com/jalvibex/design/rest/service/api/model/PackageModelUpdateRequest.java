/*
 * Update request for a package model that adds the new content and a new-version flag to the
 * fields inherited from ModelUpdateRequest.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PackageModelUpdateRequest", description = "Request for updating a package model", subTypes = ModelUpdateRequest.class)
public class PackageModelUpdateRequest extends ModelUpdateRequest {

    /**
     * Held as a generic JsonNode so the same field can carry either a JSON object or a plain
     * string value.
     */
    @ApiModelProperty(value = "The model definition content. Depending on the modelType this can be a json object or a string", dataType = "object")
    protected JsonNode content;

    /**
     * A primitive, so it is false when omitted from the request.
     */
    @ApiModelProperty("Whether a new version to be created when updating the model")
    protected boolean newVersion;

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }
}
