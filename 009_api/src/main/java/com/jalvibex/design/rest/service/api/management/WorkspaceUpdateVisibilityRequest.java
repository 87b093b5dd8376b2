/*
 * Request body for switching a workspace's visibility. The value is a free string: the API model
 * lists private and public, but this bean does not enforce either value.
 */
package com.jalvibex.design.rest.service.api.management;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request that is used for updating workspace visibilities")
public class WorkspaceUpdateVisibilityRequest {

    @ApiModelProperty(value = "The new visibility of the workspace", allowableValues = "private,public", required = true)
    protected String visibility;

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

}
