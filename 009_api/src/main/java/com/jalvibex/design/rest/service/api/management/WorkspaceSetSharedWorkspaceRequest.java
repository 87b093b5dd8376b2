/*
 * Carries the body of a request that points a workspace at a new shared workspace, named either by
 * id or by key, plus a flag to force the change. It is a plain bean: the setters store values as
 * given, and nothing here checks that only one identifier is set.
 */
package com.jalvibex.design.rest.service.api.management;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request that is used for updating workspace shared workspace")
public class WorkspaceSetSharedWorkspaceRequest {

    @ApiModelProperty("The id of the new workspace. Mutually exclusive with sharedWorkspaceId")
    protected String sharedWorkspaceId;

    @ApiModelProperty("The key of the new workspace. Mutually exclusive with sharedWorkspaceId")
    protected String sharedWorkspaceKey;

    /**
     * As a primitive boolean, an omitted value reads as false, which matches the documented
     * default.
     */
    @ApiModelProperty("If true, the shared workspace will be updated even if there are shared models used from it. Default is false.")
    protected boolean forceUpdate;

    public String getSharedWorkspaceId() {
        return sharedWorkspaceId;
    }

    public void setSharedWorkspaceId(String sharedWorkspaceId) {
        this.sharedWorkspaceId = sharedWorkspaceId;
    }

    public String getSharedWorkspaceKey() {
        return sharedWorkspaceKey;
    }

    public void setSharedWorkspaceKey(String sharedWorkspaceKey) {
        this.sharedWorkspaceKey = sharedWorkspaceKey;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

}
