/*
 * Carries two flags on top of the inherited model query options, letting a caller ask to leave
 * shared-workspace and system-workspace models out of the result. Both default to false, so
 * nothing is excluded unless a setter is called.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiParam;

public class WorkspaceModelsQueryRequest extends ModelQueryRequest {

    protected boolean excludeSharedWorkspaceModels;

    protected boolean excludeSystemWorkspaceModels;

    public boolean isExcludeSharedWorkspaceModels() {
        return excludeSharedWorkspaceModels;
    }

    @ApiParam("Exclude shared workspace models.")
    public void setExcludeSharedWorkspaceModels(boolean excludeSharedWorkspaceModels) {
        this.excludeSharedWorkspaceModels = excludeSharedWorkspaceModels;
    }

    public boolean isExcludeSystemWorkspaceModels() {
        return excludeSystemWorkspaceModels;
    }

    @ApiParam("Exclude system workspace models.")
    public void setExcludeSystemWorkspaceModels(boolean excludeSystemWorkspaceModels) {
        this.excludeSystemWorkspaceModels = excludeSystemWorkspaceModels;
    }
}
