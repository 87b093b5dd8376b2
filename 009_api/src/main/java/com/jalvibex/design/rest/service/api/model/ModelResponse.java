/*
 * REST response for a model, adding visibility, lock information, tags, the template flag and
 * per-user states to the base response. The class-level NON_NULL setting drops null fields from
 * the JSON. The tags and template getters narrow this further, so empty tags and a false template
 * flag are also left out.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.Instant;
import java.util.Collection;

@ApiModel(value = "ModelResponse", description = "Response for a model", parent = BaseModelResponse.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelResponse extends BaseModelResponse {

    @ApiModelProperty(value = "The visibility of the model", allowableValues = "public,private,internal")
    protected String visibility;

    @ApiModelProperty(value = "The id of the user that has the lock on the model")
    protected String lockedBy;

    @ApiModelProperty(value = "The ISO 8601 timestamp of the lock time of the model", dataType = "string", example = "2021-02-15T11:01:04.635Z")
    protected Instant lockedAt;

    @ApiModelProperty(value = "The tags of the model")
    protected Collection<String> tags;
    
    @ApiModelProperty(value = "Flag indicating whether this model is a model template", dataType = "boolean", example = "true")
    protected boolean template;

    /**
     * Boxed so that null can mean unknown; null is then omitted, while an explicit false is still
     * written.
     */
    @ApiModelProperty(value = "Flag indicating whether this model is a direct child of the app in which it was requested."
            + " If not set then it is not known")
    protected Boolean child;

    @ApiModelProperty(value = "Flag indicating whether this model is starred by the user querying it. If not set then it is not known")
    protected Boolean starred;

    /**
     * Null means the states were not computed and is omitted, but an empty collection is still
     * written, because only NON_NULL applies here.
     */
    @ApiModelProperty(value = "The state that the model is at. If not set then it is not known")
    protected Collection<ModelDetailsState> modelState;

    @ApiModelProperty(value = "The validation status of the model")
    protected String validationStatus;

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public Instant getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(Instant lockedAt) {
        this.lockedAt = lockedAt;
    }

    /**
     * NON_EMPTY leaves out an empty tag collection as well as a null one.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Collection<String> getTags() {
        return tags;
    }

    public void setTags(Collection<String> tags) {
        this.tags = tags;
    }

    /**
     * NON_DEFAULT leaves out false, so a missing template field in the JSON means the model is not
     * a template.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public Boolean getChild() {
        return child;
    }

    public void setChild(Boolean child) {
        this.child = child;
    }

    public Boolean getStarred() {
        return starred;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public Collection<ModelDetailsState> getModelState() {
        return modelState;
    }

    public void setModelState(Collection<ModelDetailsState> modelState) {
        this.modelState = modelState;
    }

    public String getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(String validationStatus) {
        this.validationStatus = validationStatus;
    }
}
