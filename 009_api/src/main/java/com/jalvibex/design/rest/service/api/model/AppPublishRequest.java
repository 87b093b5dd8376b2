/*
 * Request body for publishing an app. It names the publish configuration to use and the model
 * types to include, and can ask for a new revision to be created alongside. Every field is
 * optional in the API model, and the property descriptions state what applies when a field is
 * unset. The bean itself performs no checks and stores each value as given.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.ModelType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value = "AppPublishRequest", description = "Request for publishing an app")
public class AppPublishRequest {

    @ApiModelProperty("The key of the publish configuration. If not set the default deployment configuration will be used")
    protected String deploymentConfiguration;

    @ApiModelProperty("The key of the revision that should be created. If not set then no revision will be created")
    protected String newRevisionKey;

    /**
     * By its description, this only matters together with newRevisionKey, yet the bean keeps it
     * even when no key is set.
     */
    @ApiModelProperty("The description of the revision that should be created. Ignored if revisionKey is not set")
    protected String newRevisionDescription;

    /**
     * A null collection and an empty one are stored as given, and the bean does not tell them
     * apart.
     */
    @ApiModelProperty("The model types that should be published")
    protected Collection<ModelType> modelTypes;

    public String getDeploymentConfiguration() {
        return deploymentConfiguration;
    }

    public void setDeploymentConfiguration(String deploymentConfiguration) {
        this.deploymentConfiguration = deploymentConfiguration;
    }

    public String getNewRevisionKey() {
        return newRevisionKey;
    }

    public void setNewRevisionKey(String newRevisionKey) {
        this.newRevisionKey = newRevisionKey;
    }

    public String getNewRevisionDescription() {
        return newRevisionDescription;
    }

    public void setNewRevisionDescription(String newRevisionDescription) {
        this.newRevisionDescription = newRevisionDescription;
    }

    public Collection<ModelType> getModelTypes() {
        return modelTypes;
    }

    public void setModelTypes(Collection<ModelType> modelTypes) {
        this.modelTypes = modelTypes;
    }

}
