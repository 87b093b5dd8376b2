/*
 * Query parameters for listing a package's models, adding two filters to those of
 * ModelQueryRequest.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiParam;

public class PackageModelsQueryRequest extends ModelQueryRequest {

    protected boolean onlyMainModels;
    protected boolean excludeSharedWorkspaceModels;

    public boolean isOnlyMainModels() {
        return onlyMainModels;
    }

    @ApiParam("Only return main models for the package.")
    public void setOnlyMainModels(boolean onlyMainModels) {
        this.onlyMainModels = onlyMainModels;
    }

    public boolean isExcludeSharedWorkspaceModels() {
        return excludeSharedWorkspaceModels;
    }

    @ApiParam("Do not return models for the package that originate from a shared workspace.")
    public void setExcludeSharedWorkspaceModels(boolean excludeSharedWorkspaceModels) {
        this.excludeSharedWorkspaceModels = excludeSharedWorkspaceModels;
    }
}
