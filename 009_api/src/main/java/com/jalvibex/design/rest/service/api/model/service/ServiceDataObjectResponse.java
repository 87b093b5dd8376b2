/*
 * Response body that pairs the mapped data object model of a service with a flag. The flag tells
 * whether a model relation links that data object to the package holding the service model;
 * ServiceModelResource fills both fields.
 */
package com.jalvibex.design.rest.service.api.model.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.rest.service.api.model.ModelResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ServiceDataObjectResponse", description = "Response for a data object for a service")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceDataObjectResponse {
    
    @ApiModelProperty("The model response for the data object")
    protected ModelResponse dataObject;
    
    @ApiModelProperty("Whether the data object is a member of the same package as the service model")
    protected boolean dataObjectMemberOfPackage;

    public ModelResponse getDataObject() {
        return dataObject;
    }

    public void setDataObject(ModelResponse dataObject) {
        this.dataObject = dataObject;
    }

    public boolean isDataObjectMemberOfPackage() {
        return dataObjectMemberOfPackage;
    }

    public void setDataObjectMemberOfPackage(boolean dataObjectMemberOfPackage) {
        this.dataObjectMemberOfPackage = dataObjectMemberOfPackage;
    }
}
