/*
 * Holds the JSON request body for updating a custom project. It carries the name, the app and
 * workspace reference keys and the description, but no key, state or bundle hash. The required
 * flags are Swagger documentation only, and nothing here enforces them.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request that is used for updating custom projects")
public class CustomProjectUpdateRequest {

    @ApiModelProperty(value = "The name of the custom project")
    protected String name;
    /**
     * Marked required in the docs, yet a body that omits it binds with appKey left null.
     */
    @ApiModelProperty(value = "The app reference key of the custom project", required = true)
    protected String appKey;
    @ApiModelProperty(value = "The workspace reference key of the custom project", required = true)
    protected String workspaceKey;
    @ApiModelProperty(value = "The description of the custom project")
    protected String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
