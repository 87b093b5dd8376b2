/*
 * Extends the base model response with a content field that holds the model definition as a
 * Jackson JsonNode. That node can be either an object tree or a text node.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.rest.service.api.model.BaseModelResponse;

import io.swagger.annotations.ApiModelProperty;

public class PackageRevisionModelResponse extends BaseModelResponse {

    @ApiModelProperty(value = "The model definition content. Depending on the modelType this can be a json object or a string", dataType = "object")
    protected JsonNode content;

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

}
