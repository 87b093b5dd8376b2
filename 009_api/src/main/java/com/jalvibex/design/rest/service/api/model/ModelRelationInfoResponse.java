/*
 * Describes one model together with its package and its workspace as flat key and name pairs for
 * the JSON response. NON_NULL inclusion leaves out any property still null, so a response built
 * without a package model carries no package properties at all. ModelRelationMapperImpl fills it,
 * setting each pair only when its source object is non-null.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.ModelType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ModelRelationInfoResponse", description = "Response for a model relation information")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelRelationInfoResponse {

    /**
     * Set together with packageModelName from the same package model, so the two are either both
     * filled or both unset by the mapper.
     */
    @ApiModelProperty("The key of the package if the model is included in a package")
    protected String packageModelKey;

    @ApiModelProperty("The name of the package if the model is included in a package")
    protected String packageModelName;

    /**
     * modelKey, modelType and modelName are copied together from one model; the required marks are
     * documentation only and nothing enforces them here.
     */
    @ApiModelProperty(value = "The key of the model", required = true)
    protected String modelKey;

    @ApiModelProperty(value = "The type of the model", required = true)
    protected ModelType modelType;

    @ApiModelProperty(value = "The key of the model", required = true)
    protected String modelName;
    
    /**
     * Workspace key and name are copied together from the workspace argument, mirroring the
     * package pair.
     */
    @ApiModelProperty("The key of the workspace")
    protected String workspaceKey;

    @ApiModelProperty("The name of the workspace")
    protected String workspaceName;

    /**
     * The accessors are plain field reads and writes with no defaults or conversion.
     */
    public String getPackageModelKey() {
        return packageModelKey;
    }

    public void setPackageModelKey(String packageModelKey) {
        this.packageModelKey = packageModelKey;
    }

    public String getPackageModelName() {
        return packageModelName;
    }

    public void setPackageModelName(String packageModelName) {
        this.packageModelName = packageModelName;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

}
