/*
 * Detail response for one version: every ModelHistoryResponse field plus the version's definition
 * content, with null fields left out of the JSON by the NON_NULL rule.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelHistoryDetailsResponse", description = "Response for a model history details", parent = ModelHistoryResponse.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelHistoryDetailsResponse extends ModelHistoryResponse {
    
    /**
     * Filled only by ModelHistoryTagMapper.mapModelContent during mapWithContent. List responses
     * use the parent type and so carry no content.
     */
    @ApiModelProperty(value = "The model definition content. Depending on the modelType this can be a json object or a string", dataType = "object")
    protected JsonNode content;

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }
}
