/*
 * Extends the model response with the model content as a JsonNode, which holds an object or a
 * string depending on model type. NON_NULL inclusion leaves content, and any other null property,
 * out of the JSON.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelDetailsResponse", description = "Detailed response for a model", parent = ModelResponse.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelDetailsResponse extends ModelResponse {

    @ApiModelProperty(value = "The model definition content. Depending on the modelType this can be a json object or a string", dataType = "object")
    protected JsonNode content; // This is a json object or a string based on the model type

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

}
