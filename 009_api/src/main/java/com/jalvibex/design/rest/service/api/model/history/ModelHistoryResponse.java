/*
 * Carries one model history entry back to REST clients. It adds the linked model id and the tag
 * names to the shared base response fields, and leaves null properties out of the JSON.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.rest.service.api.model.BaseModelResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value = "ModelHistoryResponse", description = "Response for a model history", parent = BaseModelResponse.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelHistoryResponse extends BaseModelResponse {

    @ApiModelProperty(value = "The id of the model that this model is linked to", required = true)
    protected String modelId;

    @ApiModelProperty("The tags of the model")
    protected Collection<String> tags;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /**
     * Overrides the class-level NON_NULL rule for this property, so an empty tag collection is
     * also left out of the JSON rather than written as an empty array.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Collection<String> getTags() {
        return tags;
    }

    public void setTags(Collection<String> tags) {
        this.tags = tags;
    }
}
