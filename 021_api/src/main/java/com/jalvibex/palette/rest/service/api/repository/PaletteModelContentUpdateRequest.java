/*
 * Carries the body of a palette model content update: the new JSON content and whether the update
 * should produce a new version.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PaletteModelContentUpdateRequest", description = "Request for updating a palette model")
public class PaletteModelContentUpdateRequest {
    
    @ApiModelProperty(value = "The model definition content. Depending on the modelType this can be a json object or a string", required = true, dataType = "object")
    protected JsonNode content;

    /**
     * Primitive, so a body that omits this property leaves it false.
     */
    @ApiModelProperty(value = "Whether a new version to be created when updating the model")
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
