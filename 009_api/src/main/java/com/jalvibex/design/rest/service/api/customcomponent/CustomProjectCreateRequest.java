/*
 * Holds the JSON request body for creating a custom project: key, name, state, uploaded bundle
 * hash, app and workspace reference keys, and description. It is a plain mutable bean. The
 * required flags on the Swagger annotations only document the API, and nothing in this class
 * checks them, so a missing key, appKey or workspaceKey arrives as null.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request that is used for creating custom projects")
public class CustomProjectCreateRequest {

    /**
     * Documented as required, but a body without it still binds, and the field stays null.
     */
    @ApiModelProperty(value = "The key of the custom project", required = true)
    protected String key;
    @ApiModelProperty(value = "The name of the custom project")
    protected String name;
    @ApiModelProperty(value = "The state of the custom project")
    protected String state;
    /**
     * Stored exactly as sent; this class does not compute or check the hash.
     */
    @ApiModelProperty(value = "The uploaded bundle hash of the custom project")
    protected String uploadedBundleHash;
    /**
     * Required only in the generated API docs, like workspaceKey below.
     */
    @ApiModelProperty(value = "The app reference key of the custom project", required = true)
    protected String appKey;
    @ApiModelProperty(value = "The workspace reference key of the custom project", required = true)
    protected String workspaceKey;
    @ApiModelProperty(value = "The description of the custom project")
    protected String description;

    public String getKey() {
        return key;
    }

    /**
     * The setters store each value unchanged: no trimming, no null check.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUploadedBundleHash() {
        return uploadedBundleHash;
    }

    public void setUploadedBundleHash(String uploadedBundleHash) {
        this.uploadedBundleHash = uploadedBundleHash;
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
