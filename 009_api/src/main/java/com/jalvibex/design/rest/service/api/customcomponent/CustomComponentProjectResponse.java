/*
 * JSON body for one custom component project, a plain bean that the mapper fills. Null fields are
 * left out of the output, so installedAt is missing for a project without an installation date.
 * Timestamps are Instant values and are documented as ISO 8601 strings.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.Instant;

/**
 * A representation of a custom component project
 *
 */
@ApiModel(value = "CustomComponentResponse", description = "Response for a custom component project")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CustomComponentProjectResponse {

    /**
     * The engine id, not the key that the endpoints take in their paths.
     */
    @ApiModelProperty(value = "The id of the custom component project", required = true)
    protected String id;

    @ApiModelProperty("The key of the custom component project")
    protected String key;

    @ApiModelProperty("The name of the custom component project")
    protected String name;

    /**
     * Holds the raw state string, such as "initialized", "bundle_uploaded" or "installed", which
     * the upload and install endpoints set.
     */
    @ApiModelProperty("The state of the custom component project")
    protected String state;

    /**
     * An upload sets this to the bundleHash the client sent. Fetching files under this hash needs
     * developer access unless it is also the installed hash.
     */
    @ApiModelProperty("The uploaded bundle hash of the custom component project")
    protected String uploadedBundleHash;

    /**
     * An install sets this to its newBundleHash. Files under this hash are served without the
     * developer access check.
     */
    @ApiModelProperty("The installed bundle hash of the custom component project")
    protected String installedBundleHash;

    @ApiModelProperty("The app key reference of the custom component project")
    protected String appKey;

    @ApiModelProperty("The workspace key reference of the custom component project")
    protected String workspaceKey;

    @ApiModelProperty("The description of the custom component project")
    protected String description;

    /**
     * The mapper always sets this, from the project's create date.
     */
    @ApiModelProperty(value = "The ISO 8601 creation timestamp of the custom component project", dataType = "string", example = "2024-02-15T11:01:04.635Z", required = true)
    protected Instant createdAt;

    /**
     * Null, and so left out of the JSON, when the project has no installation date. The mapper
     * sets it only when a date exists.
     */
    @ApiModelProperty(value = "The latest ISO 8601 installation date timestamp of the custom component project", dataType = "string", example = "2024-02-15T11:01:04.635Z", required = true)
    protected Instant installedAt;
    
    /**
     * Copied from the project as is. It is absent from the output when the project has no tenant.
     */
    @ApiModelProperty("The tenant id of the custom component project")
    protected String tenantId;
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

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

    public String getInstalledBundleHash() {
        return installedBundleHash;
    }

    public void setInstalledBundleHash(String installedBundleHash) {
        this.installedBundleHash = installedBundleHash;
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
    
    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getInstalledAt() {
        return installedAt;
    }

    public void setInstalledAt(Instant installedAt) {
        this.installedAt = installedAt;
    }
    
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
