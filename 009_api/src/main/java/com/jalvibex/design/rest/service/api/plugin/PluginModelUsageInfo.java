/*
 * Carries one row of a plugin model-usage result: the model, the package containing it and,
 * optionally, its workspace and tenant. PluginModelUsageQueryImpl returns instances of it from its
 * query statements, and the getters and setters are plain field access.
 */
package com.jalvibex.design.rest.service.api.plugin;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;

import io.swagger.annotations.ApiModelProperty;

/**
 * Null fields are left out of the JSON, so a row without workspace or tenant data simply lacks
 * those properties.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PluginModelUsageInfo {

    /**
     * The required flags on these properties only shape the API documentation; no setter here
     * checks for null.
     */
    @ApiModelProperty(value = "The key of the model", required = true)
    protected String key;

    @ApiModelProperty(value = "The type of the model", required = true)
    protected ModelType type;

    @ApiModelProperty(value = "The name of the model", required = true)
    protected String name;

    @ApiModelProperty(value = "The key of the package", required = true)
    protected String packageKey;

    @ApiModelProperty(value = "The type of the package", required = true)
    protected PackageType packageType;

    @ApiModelProperty(value = "The name of the package", required = true)
    protected String packageName;

    /**
     * Workspace key and name are documented as optional, unlike the model and package fields
     * above, and may stay null.
     */
    @ApiModelProperty("The key of the workspace")
    protected String workspaceKey;

    @ApiModelProperty("The name of the workspace")
    protected String workspaceName;

    /**
     * Optional as well; with NON_NULL it is omitted when no tenant was set.
     */
    @ApiModelProperty("The tenant id")
    protected String tenantId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ModelType getType() {
        return type;
    }

    public void setType(ModelType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(PackageType packageType) {
        this.packageType = packageType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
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

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
