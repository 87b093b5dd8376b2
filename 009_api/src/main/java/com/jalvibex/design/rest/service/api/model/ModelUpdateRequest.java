/*
 * Request body for partially updating a model, where absent fields mean no change. descriptionSet
 * separates a description that was never sent from one explicitly set to null. Only setDescription
 * turns the flag on, and it does so even when given null. useAsModelTemplate is boxed so that null
 * leaves the template setting unchanged, as its note says.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value = "ModelUpdateRequest", description = "Request for updating a model")
public class ModelUpdateRequest {

    @ApiModelProperty(value = "The name of the model.")
    protected String name;

    @ApiModelProperty(value = "The description of the model.")
    protected String description;

    /**
     * Hidden from the API docs; it tracks whether setDescription was called at all.
     */
    @ApiModelProperty(hidden = true)
    protected boolean descriptionSet;

    @ApiModelProperty(value = "The tags of the model.")
    protected Collection<String> tags;

    @ApiModelProperty(value = "Flag indicating whether the model should be used as model template.", notes = "If the value has not been set then it will be ignored")
    protected Boolean useAsModelTemplate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.descriptionSet = true;
    }

    /**
     * Jackson applies the ignore to the whole property, so descriptionSet is neither written to
     * JSON nor read from it. During deserialization only the description setter can set it.
     */
    @JsonIgnore
    public boolean isDescriptionSet() {
        return descriptionSet;
    }

    public Collection<String> getTags() {
        return tags;
    }

    public void setTags(Collection<String> tags) {
        this.tags = tags;
    }

    /**
     * Lets code build or reset a request without going through setDescription.
     */
    public void setDescriptionSet(boolean descriptionSet) {
        this.descriptionSet = descriptionSet;
    }

    public Boolean getUseAsModelTemplate() {
        return useAsModelTemplate;
    }

    public void setUseAsModelTemplate(Boolean useAsModelTemplate) {
        this.useAsModelTemplate = useAsModelTemplate;
    }
}
