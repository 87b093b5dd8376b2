/*
 * Extends the palette model response with the model's JSON content, which PaletteModelMapper fills
 * from the model JSON node in mapWithContent, as used for a newly created model.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PaletteModelDetailsResponse", description = "Detailed response for a palette model", parent = PaletteModelResponse.class)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PaletteModelDetailsResponse extends PaletteModelResponse {

    /**
     * Null content is left out of the serialized JSON because of the NON_NULL inclusion rule on
     * the class.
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
