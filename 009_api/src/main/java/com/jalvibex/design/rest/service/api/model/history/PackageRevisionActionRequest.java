/*
 * Request body naming an action to run against a package revision. It also carries the target
 * package key, workspace key and tenant id, which only some actions use. A deprecated appKey
 * setter and deprecated enum constants let older payloads bind to the same fields.
 */
package com.jalvibex.design.rest.service.api.model.history;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PackageRevisionActionRequest", description = "Request for executing an action for a package revision")
public class PackageRevisionActionRequest {

    @ApiModelProperty(value = "The action that should be executed", required = true)
    protected Action action;

    @ApiModelProperty(value = "The key of the package that the revision should be copied to. " +
            "Required when the action is copyIntoPackage")
    protected String packageKey;

    @ApiModelProperty(value = "The key of workspace app that the revision should be copied to. " +
            "Optional when the action copyIntoApp, when it is not set then it will use the workspace of the app revision. " +
            "Required when the action is copyIntoWorkspace")
    protected String workspaceKey;

    @ApiModelProperty(value = "The tenant id in which the action should be executed. Only allowed to be set by super admins")
    protected String tenantId;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getPackageKey() {
        return packageKey;
    }

    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }

    /**
     * Writes into packageKey, so a payload sending appKey fills the same field as one sending
     * packageKey. If both are present, whichever is bound last wins.
     */
    @Deprecated
    public void setAppKey(String appKey) {
        this.packageKey = appKey;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Jackson binds these constants by exact, case-sensitive name by default, so clients must send
     * values such as copyIntoPackage spelled exactly as declared.
     */
    public enum Action {
        @Deprecated
        revertCurrentApp,
        revertCurrentPackage,
        @Deprecated
        copyIntoApp,
        copyIntoPackage,
        copyIntoWorkspace
    }
}
